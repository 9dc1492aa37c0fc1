/*
 * Handles an up press on the category at index, mirroring the down-press handler. It uses step -1
 * for both moveInlineCategories and moveCategoryFocus.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamCategory

private class CategoryFocusUp(
    private val index: Int,
    private val categorySearch: FocusRequester,
    private val categoryEditModeDelegate: MutableState<CategoryEditMode?>,
    private val movingCategoryIdDelegate: MutableState<String?>,
    private val inlineCategoryOrderDelegate: MutableState<List<String>>,
    private val categoryState: androidx.compose.foundation.lazy.LazyListState,
    private val visibleCategories: List<XtreamCategory>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val categoryRequesters: Map<String, FocusRequester>
) : () -> Unit {
    override fun invoke() {
        when {
            categoryEditModeDelegate.value == CategoryEditMode.REORDER && movingCategoryIdDelegate.value != null -> moveInlineCategories(inlineCategoryOrderDelegate, movingCategoryIdDelegate, -1)
            // On the first row, when no move is active, focus goes to the category search field
            // instead of moveCategoryFocus. An active REORDER move is checked first, so it wins
            // even at index 0.
            index == 0 -> requestFocusSafely(categorySearch)
            else -> moveCategoryFocus(categoryState, visibleCategories, scope, categoryRequesters, index, -1)
        }
    }
}
