/*
 * Gives every reorder row a null content type, after indexing items, which throws for an index out
 * of range.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

class CategoryReorderItemContentType(
    private val items: List<XtreamCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
