/*
 * Reports a null content type for every movie index of the grid.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamMovie

class MoviesScreenGridItemContentType(
    private val items: List<XtreamMovie>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
