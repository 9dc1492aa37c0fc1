/*
 * Renders one row of the series category list. The callable class captures the list, edit and
 * paging state once. Each call with an index looks up that category and passes SeriesCategoryRow
 * its display flags plus remembered action objects. The flags and actions use shared MutableState
 * holders, so whatever writes those holders changes what every row shows on the next
 * recomposition.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamSeries
import kotlinx.coroutines.CoroutineScope

/**
 * Edit, selection and paging state arrive as MutableState holders, so each invoke reads their
 * current values. The plain sets, maps and lists are fixed for the life of an instance and only
 * change when a new instance is built.
 */
internal class SeriesCategoryItem(
    private val items: List<XtreamCategory>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val seriesCountByCategory: Map<String, Int>,
    private val movableCategoryIds: HashSet<String>,
    private val savedLockedCategoryIds: Set<String>,
    private val savedHiddenCategoryIds: Set<String>,
    private val focusedCategoryId: Array<String?>,
    private val categoryEditMode: MutableState<CategoryEditMode?>,
    private val movingCategoryId: MutableState<String?>,
    private val hiddenDraft: MutableState<Set<String>?>,
    private val lockedDraft: MutableState<Set<String>?>,
    private val unlockedCategoryId: MutableState<String?>,
    private val pendingLockedCategoryId: MutableState<String?>,
    private val selectedCategoryId: MutableState<String?>,
    private val inlineCategoryOrder: MutableState<List<String>?>,
    private val categoryState: LazyListState,
    private val visibleCategories: List<XtreamCategory>,
    private val coroutineScope: CoroutineScope,
    private val visibleSeries: List<XtreamSeries>,
    private val selectedSeries: MutableState<XtreamSeries?>,
    private val pageSize: Int,
    private val pageStart: MutableState<Int>,
    private val gridState: LazyGridState,
    private val columns: Int,
    private val seriesRequesters: Map<Int, FocusRequester>,
    private val categorySearch: FocusRequester,
    private val seriesTab: FocusRequester,
) {
    /**
     * Item content for a lazy list: scope is never read, and i picks the category from items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the list size given to the lazy list must match
        // items.size.
        val category = items[i]
        // getValue throws for a category with no FocusRequester, so categoryRequesters must hold
        // every id in items. A category missing from seriesCountByCategory shows a count of 0. The
        // first-row flag holds only for i == 0 and is dropped during a REORDER move: index 0 in
        // HIDE mode gives true, but index 0 in REORDER with movingCategoryId set gives false.
        SeriesCategoryRow(
            category,
            category.id == selectedCategoryId.value,
            categoryRequesters.getValue(category.id),
            seriesCountByCategory[category.id] ?: 0,
            categoryEditMode.value,
            category.id in movableCategoryIds,
            when (categoryEditMode.value) {
                // The marked flag depends on the edit mode: outside edit mode no row is marked.
                null -> false
                // In REORDER only the row currently being moved is marked.
                CategoryEditMode.REORDER -> category.id == movingCategoryId.value
                // HIDE marks draft-hidden ids and any other mode marks draft-locked ids; a null
                // draft counts as empty, so nothing is marked before a draft exists.
                CategoryEditMode.HIDE -> category.id in hiddenDraft.value.orEmpty()
                else -> category.id in lockedDraft.value.orEmpty()
            },
            category.id in savedLockedCategoryIds,
            category.id in when (categoryEditMode.value) {
                // While hiding, the hidden flag follows the unsaved draft so toggles show at once;
                // every other mode shows the saved set.
                CategoryEditMode.HIDE -> hiddenDraft.value.orEmpty()
                else -> savedHiddenCategoryIds
            },
            i == 0 && (categoryEditMode.value != CategoryEditMode.REORDER || movingCategoryId.value == null),
            remember(focusedCategoryId, category) { SetFocusedCategoryAction(focusedCategoryId, category) },
            remember(
                categoryEditMode,
                movableCategoryIds,
                category,
                movingCategoryId,
                hiddenDraft,
                lockedDraft,
                savedLockedCategoryIds,
                unlockedCategoryId,
                pendingLockedCategoryId,
                selectedCategoryId,
            ) {
                // The keys are the state holders themselves, not their values. The action
                // therefore survives changes to the mode, drafts or selection, and is rebuilt only
                // when a holder, the category or a captured set is replaced. It receives the
                // holders, so it can read their current values when it runs.
                CategoryTapAction(
                    movableCategoryIds,
                    category,
                    savedLockedCategoryIds,
                    categoryEditMode,
                    movingCategoryId,
                    hiddenDraft,
                    lockedDraft,
                    unlockedCategoryId,
                    pendingLockedCategoryId,
                    selectedCategoryId,
                )
            },
            remember(
                categoryEditMode,
                movingCategoryId,
                inlineCategoryOrder,
                i,
                categoryState,
                visibleCategories,
                coroutineScope,
                categoryRequesters,
            ) {
                // i is part of the key, so a row that shifts to another position gets an action
                // built for its new index.
                CategoryFocusUpAction(
                    i,
                    categorySearch,
                    categoryEditMode,
                    movingCategoryId,
                    inlineCategoryOrder,
                    categoryState,
                    visibleCategories,
                    coroutineScope,
                    categoryRequesters,
                )
            },
            remember(
                categoryEditMode,
                movingCategoryId,
                inlineCategoryOrder,
                categoryState,
                visibleCategories,
                coroutineScope,
                categoryRequesters,
                i,
            ) {
                // Built like the up action with its own index, but without the search field
                // requester.
                CategoryFocusDownAction(
                    i,
                    categoryEditMode,
                    movingCategoryId,
                    inlineCategoryOrder,
                    categoryState,
                    visibleCategories,
                    coroutineScope,
                    categoryRequesters,
                )
            },
            remember(categoryEditMode) { SeriesTabFocusAction(seriesTab, categoryEditMode) },
            remember(
                savedLockedCategoryIds,
                selectedCategoryId,
                unlockedCategoryId,
                visibleSeries,
                selectedSeries,
                coroutineScope,
                pageSize,
                pageStart,
                gridState,
                columns,
                seriesRequesters,
            ) {
                // Rebuilt when the visible series, page size, column count, grid state or
                // requester map change, since these are passed as values rather than holders.
                SeriesFocusRestoreAction(
                    savedLockedCategoryIds,
                    visibleSeries,
                    coroutineScope,
                    selectedCategoryId,
                    unlockedCategoryId,
                    selectedSeries,
                    pageSize,
                    gridState,
                    columns,
                    pageStart,
                    seriesRequesters,
                )
            },
        )
    }
}
