/*
 * Reports a null content type for every index of the category list.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

class MoviesScreenItemContentType(
    private val items: List<XtreamCategory>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
