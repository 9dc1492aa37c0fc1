/*
 * Composes one entry of the category list as a MovieCategoryRow, turning shared screen state into
 * display flags and remembered callback objects. The flags come from the current edit mode, the
 * unsaved hide and lock drafts, the saved sets and the selection. These are read from MutableState
 * holders that are shared with the action classes. Each callback is an action object built inside
 * remember, so it is kept across recompositions and rebuilt only when one of its listed keys
 * changes. The actions receive the state holders themselves rather than their values, so they can
 * read and update current screen state when the row fires them.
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
import com.elvimex.tv.data.xtream.XtreamMovie

import java.util.HashSet

import kotlinx.coroutines.CoroutineScope

/** Content of one entry of the category list: a [MovieCategoryRow] for the category at the index. */
class MoviesScreenItemContent(
    private val items: List<XtreamCategory>,
    private val movieCountByCategory: Map<String, Int>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val movableCategoryIds: HashSet<String>,
    private val savedLockedCategoryIds: Set<String>,
    private val savedHiddenCategoryIds: Set<String>,
    private val focusedCategoryId: Array<String?>,
    private val categoryEditModeState: MutableState<CategoryEditMode?>,
    private val movingCategoryIdState: MutableState<String?>,
    private val hiddenDraftState: MutableState<Set<String>?>,
    private val lockedDraftState: MutableState<Set<String>?>,
    private val unlockedCategoryIdState: MutableState<String?>,
    private val pendingLockedCategoryIdState: MutableState<String?>,
    private val selectedCategoryIdState: MutableState<String?>,
    private val inlineCategoryOrderState: MutableState<List<String>?>,
    private val categoryState: LazyListState,
    private val visibleCategories: List<XtreamCategory>,
    private val scope: CoroutineScope,
    private val visibleMovies: List<XtreamMovie>,
    private val selectedMovieState: MutableState<XtreamMovie?>,
    private val pageSize: Int,
    private val pageStartState: MutableState<Int>,
    private val gridState: LazyGridState,
    private val columns: Int,
    private val movieRequesters: Map<Int, FocusRequester>,
    private val categorySearch: FocusRequester,
    private val moviesTab: FocusRequester,
) {
    /**
     * Called by the lazy list for each position. The index picks the category and is also captured
     * by the up and down focus actions.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws. The category's id drives
        // every lookup below.
        val category = items[index]
        // A category with no entry in movieCountByCategory shows a count of 0 rather than failing.
        val movieCount = movieCountByCategory[category.id] ?: 0
        val isSelected = category.id == selectedCategoryIdState.value
        // getValue throws NoSuchElementException when the id is missing, so every category in
        // items needs an entry in categoryRequesters.
        val itemFocusRequester = categoryRequesters.getValue(category.id)
        val editMode = categoryEditModeState.value
        val isMovable = category.id in movableCategoryIds
        // In REORDER only the category being moved is marked, and in HIDE and LOCK only those in
        // the unsaved draft, with a null draft treated as empty. Outside edit mode nothing is
        // marked.
        val isMarked = when (categoryEditModeState.value) {
            CategoryEditMode.REORDER -> category.id == movingCategoryIdState.value
            CategoryEditMode.HIDE -> category.id in hiddenDraftState.value.orEmpty()
            CategoryEditMode.LOCK -> category.id in lockedDraftState.value.orEmpty()
            null -> false
        }
        // This always uses the saved lock set, even in LOCK mode. Draft changes show through
        // isMarked instead.
        val isLocked = category.id in savedLockedCategoryIds
        // While hiding, the row reflects the unsaved draft instead of the saved set
        val displayedHiddenIds = when (categoryEditModeState.value) {
            // A null draft while hiding shows every row as not hidden; it does not fall back to
            // the saved set.
            CategoryEditMode.HIDE -> hiddenDraftState.value.orEmpty()
            else -> savedHiddenCategoryIds
        }
        val isHidden = category.id in displayedHiddenIds
        // Only the first row requests search focus, and not while a category is being moved. For
        // example, index 0 in REORDER with no moving id gives true, while index 0 in REORDER with
        // a moving id gives false.
        val shouldAttachCategorySearch = index == 0 &&
            (categoryEditModeState.value != CategoryEditMode.REORDER || movingCategoryIdState.value == null)
        // Keying on category rebuilds the focus callback when a different category lands at this
        // position.
        val onCategoryFocus = remember(focusedCategoryId, category) {
            SetFocusedCategoryAction(focusedCategoryId, category)
        }
        // This is rebuilt only when one of these keys changes. Because it holds the state holders,
        // it sees their latest values without being rebuilt.
        val onCategoryAction = remember(
            categoryEditModeState,
            movableCategoryIds,
            category,
            movingCategoryIdState,
            hiddenDraftState,
            lockedDraftState,
            savedLockedCategoryIds,
            unlockedCategoryIdState,
            pendingLockedCategoryIdState,
            selectedCategoryIdState,
        ) {
            CategoryTapAction(
                movableCategoryIds,
                category,
                savedLockedCategoryIds,
                categoryEditModeState, movingCategoryIdState,
                hiddenDraftState, lockedDraftState,
                unlockedCategoryIdState,
                pendingLockedCategoryIdState,
                selectedCategoryIdState,
            )
        }
        // The index is a key, so a row reused at another position gets an up action built with its
        // new index.
        val onCategoryMoveUp = remember(
            categoryEditModeState,
            movingCategoryIdState,
            inlineCategoryOrderState,
            index,
            categoryState,
            visibleCategories,
            scope,
            categoryRequesters,
        ) {
            CategoryFocusUpAction(
                index,
                categorySearch,
                categoryEditModeState,
                movingCategoryIdState,
                inlineCategoryOrderState,
                categoryState,
                visibleCategories,
                scope,
                categoryRequesters,
            )
        }
        // Built the same way as the move-up action, with the same keys, but without the category
        // search requester.
        val onCategoryMoveDown = remember(
            categoryEditModeState,
            movingCategoryIdState,
            inlineCategoryOrderState,
            categoryState,
            visibleCategories,
            scope,
            categoryRequesters,
            index,
        ) {
            CategoryFocusDownAction(
                index,
                categoryEditModeState,
                movingCategoryIdState,
                inlineCategoryOrderState,
                categoryState,
                visibleCategories,
                scope,
                categoryRequesters,
            )
        }
        // Backs the row's onMoveToTab callback and is keyed only on the edit mode holder.
        val onCategoryMoviesTab = remember(categoryEditModeState) {
            CategoryFocusMoviesTab(moviesTab, categoryEditModeState)
        }
        // The keys cover the paging and grid inputs, so a new visible movie list, page size or
        // column count yields a new action for onMoveToMovies.
        val onCategoryMoveToMovies = remember(
            savedLockedCategoryIds,
            selectedCategoryIdState,
            unlockedCategoryIdState,
            visibleMovies,
            selectedMovieState,
            scope,
            pageSize,
            pageStartState,
            gridState,
            columns,
            movieRequesters,
        ) {
            RestoreMovieFocusAction(
                savedLockedCategoryIds,
                visibleMovies,
                scope,
                selectedCategoryIdState,
                unlockedCategoryIdState,
                selectedMovieState,
                pageSize,
                gridState,
                columns,
                pageStartState,
                movieRequesters,
            )
        }

        // Reading state values above during composition subscribes this row to those holders, so
        // changing any of them recomposes it with fresh flags.
        MovieCategoryRow(
            category = category,
            movieCount = movieCount,
            isSelected = isSelected,
            focusRequester = itemFocusRequester,
            editMode = editMode,
            isMovable = isMovable,
            isMarked = isMarked,
            isLocked = isLocked,
            isHidden = isHidden,
            requestSearchFocus = shouldAttachCategorySearch,
            onFocus = onCategoryFocus,
            onAction = onCategoryAction,
            onMoveUp = onCategoryMoveUp,
            onMoveDown = onCategoryMoveDown,
            onMoveToTab = onCategoryMoviesTab,
            onMoveToMovies = onCategoryMoveToMovies
        )
    }
}
