/*
 * Handles a click on one category by branching on the current edit mode. Reorder picks up or drops
 * the category, and hide and lock update its id in the matching draft set. With no edit mode, it
 * either selects the category or marks it as waiting for unlock.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.xtream.XtreamCategory

internal class CategoryTapAction(
    private val movableCategoryIds: HashSet<String>,
    private val category: XtreamCategory,
    private val savedLockedCategoryIds: Set<String>,
    private val categoryEditMode: MutableState<CategoryEditMode?>,
    private val movingCategoryId: MutableState<String?>,
    private val hiddenDraft: MutableState<Set<String>?>,
    private val lockedDraft: MutableState<Set<String>?>,
    private val unlockedCategoryId: MutableState<String?>,
    private val pendingLockedCategoryId: MutableState<String?>,
    private val selectedCategoryId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (categoryEditMode.value == CategoryEditMode.REORDER) {
            // Ids outside movableCategoryIds are ignored in all three edit modes, so those
            // categories cannot be picked up, hidden or locked.
            if (category.id in movableCategoryIds) {
                // Clicking the category that is already picked up drops it (null), and clicking
                // another one moves the pick to it.
                movingCategoryId.value = if (category.id == movingCategoryId.value) null else category.id
            }
        } else if (categoryEditMode.value == CategoryEditMode.HIDE) {
            if (category.id in movableCategoryIds) {
                // A null draft is treated as an empty set, so the first click starts a new draft.
                hiddenDraft.value = hiddenDraft.value.orEmpty().toggle(category.id)
            }
        } else if (categoryEditMode.value == CategoryEditMode.LOCK) {
            if (category.id in movableCategoryIds) {
                lockedDraft.value = lockedDraft.value.orEmpty().toggle(category.id)
            }
        } else if (categoryEditMode.value == null) {
            // A saved lock is bypassed only for the single id held in unlockedCategoryId. With
            // locked ids {a, b} and a unlocked, tapping a selects it, while tapping b sets
            // pendingLockedCategoryId instead.
            val locked = category.id in savedLockedCategoryIds && unlockedCategoryId.value != category.id
            if (locked) {
                pendingLockedCategoryId.value = category.id
            } else {
                selectedCategoryId.value = category.id
            }
        }
    }
}
