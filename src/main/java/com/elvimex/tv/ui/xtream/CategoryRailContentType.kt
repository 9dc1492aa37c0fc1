package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

/**
 * ContentType for the i-th category row: applies [contentType] to the
 * category at that index.
 */
private class CategoryRailContentType(
    private val contentType: (XtreamCategory) -> Any?,
    private val items: List<XtreamCategory>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
