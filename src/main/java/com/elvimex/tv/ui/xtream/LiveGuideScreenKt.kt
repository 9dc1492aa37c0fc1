/*
 * Renders the live guide's category column as a lazy, keyed list, handing each category to
 * liveCategoryItemContent along with the guide's shared selection, filter, visibility and focus
 * state and its callbacks. The caller hoists the LazyListState and passes it in, and the same
 * state is also handed to every row, so the caller and the rows work on one scroll position. When
 * the category list is empty, a single placeholder row is shown instead.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamEpgListing
import com.elvimex.tv.data.xtream.XtreamLiveItem
import kotlinx.coroutines.CoroutineScope

/**
 * Keys each row by category id and ignores the index, so a row keeps its item state when
 * categories are reordered or inserted. Lazy list keys must be unique, so two categories with the
 * same id in one list are not allowed.
 */
private val liveCategoryItemKey = { _: Int, category: XtreamCategory -> category.id }

// Scrollable list of categories inside the live guide's category column.
@Composable
private fun ColumnScope.LiveCategoryList(
    listState: LazyListState,
    categories: List<XtreamCategory>,
    categoryMap: Map<String, List<XtreamEpgListing>>,
    query: String,
    editMode: CategoryEditMode?,
    selectedIds: Set<String>,
    selectedName: String?,
    expandedIds: Set<String>,
    hiddenIds: Set<String>,
    favoriteIds: Set<String>,
    collapsedIds: Set<String>,
    onSelect: (String) -> Unit,
    filter: String?,
    onFilterChange: (String) -> Unit,
    channelsByCategory: Map<String, List<XtreamLiveItem>>,
    visibleIds: List<String>,
    pinnedIds: List<String>,
    markedIds: Set<String>,
    loadMoreTriggerIds: Set<String>,
    onCategoryFocus: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onToggleHidden: (String) -> Unit,
    requester: FocusRequester,
    onCategoryClick: (String) -> Unit,
    coroutineScope: CoroutineScope,
) {
    // weight(1f) makes the list take the column's remaining height after its fixed-size siblings,
    // which it can only do as an extension on ColumnScope.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f).testTag("guide_category_list"),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Rows appear in the order of the given list; index and category are passed last, after
        // the shared state, in the parameter order liveCategoryItemContent expects.
        itemsIndexed(categories, key = liveCategoryItemKey) { index, category ->
            liveCategoryItemContent(
                categories,
                categoryMap,
                query,
                editMode,
                selectedIds,
                selectedName,
                expandedIds,
                hiddenIds,
                favoriteIds,
                collapsedIds,
                onSelect,
                filter,
                onFilterChange,
                channelsByCategory,
                visibleIds,
                pinnedIds,
                markedIds,
                loadMoreTriggerIds,
                onCategoryFocus,
                onToggleFavorite,
                onToggleHidden,
                requester,
                listState,
                categories,
                onCategoryClick,
                coroutineScope,
                category,
                index,
            )
        }
        // Placeholder row when there are no categories to show
        if (categories.isEmpty()) {
            // For an empty list, itemsIndexed emits nothing, so this placeholder is the list's
            // only row.
            item { LiveCategoryListEmpty() }
        }
    }
}
