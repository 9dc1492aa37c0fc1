/*
 * Handles an up-arrow press on the category row at index. It mirrors the down action with a step
 * of -1, except that the first row sends focus to the category search field instead of moving
 * within the list.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamCategory

import kotlinx.coroutines.CoroutineScope

internal class CategoryFocusUpAction(
    private val index: Int,
    private val categorySearch: FocusRequester,
    private val categoryEditMode: MutableState<CategoryEditMode?>,
    private val movingCategoryId: MutableState<String?>,
    private val inlineCategoryOrder: MutableState<List<String>?>,
    private val categoryState: LazyListState,
    private val visibleCategories: List<XtreamCategory>,
    private val scope: CoroutineScope,
    private val categoryRequesters: Map<String, FocusRequester>
) : () -> Unit {
    override fun invoke() {
        // Reordering is checked first, so a picked-up category at index 0 is still moved rather
        // than sending focus to the search field.
        if (categoryEditMode.value == CategoryEditMode.REORDER && movingCategoryId.value != null) {
            moveInlineCategories(inlineCategoryOrder, movingCategoryId, -1)
        } else if (index == 0) {
            requestFocusSafely(categorySearch)
        } else {
            moveCategoryFocus(categoryState, visibleCategories, categoryRequesters, { categoryRequesters[it]?.let(::requestFocusSafely) }, scope, index, -1)
        }
    }
}
