/*
 * Gives a null content type for every movie index, so all cells share one type.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamMovie

internal class MovieIndexedItemContentType(
    private val items: List<XtreamMovie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
