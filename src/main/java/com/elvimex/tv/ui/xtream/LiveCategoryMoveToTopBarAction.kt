/*
 * Outside any edit mode, passes this category's id to onMoveToTopBar; while an edit mode is set,
 * the action is ignored.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

internal class LiveCategoryMoveToTopBarAction(
    private val editMode: CategoryEditMode?,
    private val onMoveToTopBar: (String) -> Unit,
    private val category: XtreamCategory
) : () -> Unit {
    override operator fun invoke() {
        if (editMode == null) {
            onMoveToTopBar(category.id)
        }
    }

}
