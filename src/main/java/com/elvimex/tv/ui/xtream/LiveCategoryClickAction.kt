/*
 * Handles a click on a live category: while any edit mode is set it passes the category id to
 * onToggleEdit, and otherwise it passes the id to onActivate.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCategory

internal class LiveCategoryClickAction(
    private val editMode: CategoryEditMode?,
    private val onToggleEdit: (String) -> Unit,
    private val category: XtreamCategory,
    private val lockedCategoryIds: Set<String>,
    private val unlockedCategoryId: String?,
    private val onActivate: (String) -> Unit
) : () -> Unit {
    override operator fun invoke() {
        // The edit check comes first, so lock state is not consulted while editing.
        if (editMode != null) {
            onToggleEdit(category.id)
        } else if (category.id in lockedCategoryIds && unlockedCategoryId != category.id) {
            onActivate(category.id)
        } else {
            onActivate(category.id)
        }
    }

}
