/*
 * Builds each row's key by passing the index and items[index] to the supplied key function.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

class CategoryReorderItemKey(
    private val key: (index: Int, item: XtreamCategory) -> Any,
    private val items: List<XtreamCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
