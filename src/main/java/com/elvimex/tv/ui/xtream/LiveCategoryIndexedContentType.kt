/*
 * Gives the category lazy list a content type per index, and every index maps to null.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

class LiveCategoryIndexedContentType(
    private val items: List<XtreamCategory>
) : (Int) -> Any? {
    // Category items carry no content type.
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
