/*
 * Handles a click on one category row, choosing the effect from the mode in
 * categoryEditModeDelegate. In HIDE and LOCK modes it replaces the matching draft set with a
 * toggled copy. In REORDER mode it picks or releases the row to move. With no mode, it either
 * selects the category or marks it pending. In the three edit modes, only ids in
 * movableCategoryIds respond.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamCategory

private class CategoryClickHandler(
    private val movableCategoryIds: HashSet<String>,
    private val category: XtreamCategory,
    private val savedLockedCategoryIds: Set<String>,
    private val categoryEditModeDelegate: MutableState<CategoryEditMode?>,
    private val movingCategoryIdDelegate: MutableState<String?>,
    private val hiddenDraftDelegate: MutableState<Set<String>?>,
    private val lockedDraftDelegate: MutableState<Set<String>?>,
    private val unlockedCategoryIdDelegate: MutableState<String?>,
    private val pendingLockedCategoryIdDelegate: MutableState<String?>,
    private val selectedCategoryIdDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        when (categoryEditModeDelegate.value) {
            // A null draft counts as an empty set, so the first click starts the draft from just
            // this id.
            CategoryEditMode.HIDE -> if (category.id in movableCategoryIds) hiddenDraftDelegate.value = (hiddenDraftDelegate.value ?: emptySet()).toggle(category.id)
            CategoryEditMode.LOCK -> if (category.id in movableCategoryIds) lockedDraftDelegate.value = (lockedDraftDelegate.value ?: emptySet()).toggle(category.id)
            CategoryEditMode.REORDER -> if (category.id in movableCategoryIds) {
                // Clicking the row that is already moving sets the moving id back to null, which
                // ends that move.
                movingCategoryIdDelegate.value = if (category.id == movingCategoryIdDelegate.value) null else category.id
            }
            // A locked category must be unlocked before it can be selected
            null -> if (category.id in savedLockedCategoryIds && unlockedCategoryIdDelegate.value != category.id) pendingLockedCategoryIdDelegate.value = category.id else selectedCategoryIdDelegate.value = category.id
        }
    }
}
