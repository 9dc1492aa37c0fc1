/*
 * Turns an (index, category) key function into an index-only key lookup over items.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

class LiveCategoryIndexedKey(
    private val key: (Int, XtreamCategory) -> Any,
    private val items: List<XtreamCategory>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])

}
