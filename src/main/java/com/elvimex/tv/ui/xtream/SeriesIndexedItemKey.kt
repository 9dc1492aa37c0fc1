/*
 * Turns a key function that takes an index and a series into the index-only form, looking the
 * series up in items.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeries

internal class SeriesIndexedItemKey(
    private val key: (Int, XtreamSeries) -> Any,
    private val items: List<XtreamSeries>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
