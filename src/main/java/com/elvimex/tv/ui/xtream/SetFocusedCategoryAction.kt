/*
 * Stores the tapped category's id in slot 0 of the shared focusedCategoryId array.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

internal class SetFocusedCategoryAction(
    private val focusedCategoryId: Array<String?>,
    private val category: XtreamCategory
) : () -> Unit {
    override fun invoke() {
        focusedCategoryId[0] = category.id
    }
}
