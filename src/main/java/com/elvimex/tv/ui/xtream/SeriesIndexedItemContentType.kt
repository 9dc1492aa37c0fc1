/*
 * Gives a null content type for every series index, so all cells share one type.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeries

internal class SeriesIndexedItemContentType(
    private val items: List<XtreamSeries>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
