/*
 * Handles a down press on the category at position index. While a category is being moved in
 * REORDER mode, it passes the order and moving id to moveInlineCategories with step 1. Otherwise
 * it hands the list state, visible categories, scope and requesters to moveCategoryFocus with the
 * same index and step 1.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamCategory

private class CategoryFocusDown(
    private val index: Int,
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
            categoryEditModeDelegate.value == CategoryEditMode.REORDER && movingCategoryIdDelegate.value != null -> moveInlineCategories(inlineCategoryOrderDelegate, movingCategoryIdDelegate, 1)
            else -> moveCategoryFocus(categoryState, visibleCategories, scope, categoryRequesters, index, 1)
        }
    }
}
