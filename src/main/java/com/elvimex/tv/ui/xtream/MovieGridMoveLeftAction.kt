/*
 * Handles a left-key press on the movie grid cell at index. A cell in the first column sends focus
 * out of the grid to the selected category in the category list. Any other cell asks
 * focusPreviousMovie to move within the grid. Both paths run as coroutines on scope, so invoke
 * returns before focus moves.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamMovie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MovieGridMoveLeftAction(
    private val index: Int,
    private val columns: Int,
    private val visibleCategories: List<XtreamCategory>,
    private val scope: CoroutineScope,
    private val selectedCategoryId: MutableState<String?>,
    private val categoryRequesters: MutableMap<String, FocusRequester>,
    private val categoryState: LazyListState,
    private val visibleMovies: List<XtreamMovie>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val movieRequesters: MutableMap<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // From the first column, focus moves back to the selected category.
        if (index % columns == 0) {
            // If selectedCategoryId is null or matches no visible category, indexOfFirst yields
            // -1, and that value is passed on unchanged.
            val categoryIndex = visibleCategories.indexOfFirst { it.id == selectedCategoryId.value }
            scope.launch { scrollToCategory(categoryIndex, visibleCategories, categoryRequesters, categoryState) }
        } else {
            scope.launch {
                // Passes the current index rather than a target, so focusPreviousMovie works out
                // the previous cell itself.
                focusPreviousMovie(
                    index,
                    visibleMovies,
                    pageSize,
                    gridState,
                    columns,
                    pageStart,
                    movieRequesters,
                )
            }
        }
    }
}
