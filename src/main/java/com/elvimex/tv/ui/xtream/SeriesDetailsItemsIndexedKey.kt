package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamEpisode

internal class SeriesDetailsItemsIndexedKey(private val items: List<XtreamEpisode>) : (Int) -> Any? {
    // Episodes share a single content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes throw here rather than yielding null.
        items[index]
        return null
    }
}
