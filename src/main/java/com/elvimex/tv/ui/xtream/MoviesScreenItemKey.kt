/*
 * Turns a key lambda that takes an index and a category into an index-only key function by looking
 * up the category.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

class MoviesScreenItemKey(
    private val key: (index: Int, item: XtreamCategory) -> Any,
    private val items: List<XtreamCategory>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
