/*
 * Handles the up key on a live category row. When reordering with a category picked up, it shifts
 * that category up through onMoveCategories(-1). At the first row it sends focus to the search
 * field; elsewhere moveCategoryFocus moves focus one step up.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamCategory
import kotlinx.coroutines.CoroutineScope

internal class LiveCategoryFocusUpAction(
    private val editMode: CategoryEditMode?,
    private val movingCategoryId: String?,
    private val onMoveCategories: (Int) -> Unit,
    private val index: Int,
    private val searchRequester: FocusRequester,
    private val listState: LazyListState,
    private val visibleCategories: List<XtreamCategory>,
    private val focusRequesters: Map<String, FocusRequester>,
    private val onMoveToCategory: (String) -> Unit,
    private val scope: CoroutineScope
) : () -> Unit {
    override operator fun invoke() {
        if (editMode == CategoryEditMode.REORDER && movingCategoryId != null) {
            onMoveCategories(-1)
        } else if (index == 0) {
            requestFocusSafely(searchRequester)
        } else {
            moveCategoryFocus(listState, visibleCategories, focusRequesters, onMoveToCategory, scope, index, -1)
        }
    }

}
