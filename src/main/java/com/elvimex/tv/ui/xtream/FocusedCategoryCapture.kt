/*
 * When invoked, writes this category's id into the first slot of the shared focusedCategoryId
 * array.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

private class FocusedCategoryCapture(
    private val focusedCategoryId: Array<String?>,
    private val category: XtreamCategory
) : () -> Unit {
    override fun invoke() { focusedCategoryId[0] = category.id }
}
