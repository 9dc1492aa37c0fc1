package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

/**
 * Key for the i-th category row: applies [key] to the category at that index.
 */
private class CategoryRailKey(
    private val key: (XtreamCategory) -> Any,
    private val items: List<XtreamCategory>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
