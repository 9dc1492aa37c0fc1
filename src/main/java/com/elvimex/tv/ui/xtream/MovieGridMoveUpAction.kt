/*
 * Handles an up-key press on the movie grid cell at index. Cells in the first row leave the grid
 * for a control above it, chosen by the selected category. Other cells move one row up through
 * requestMovie in a coroutine on scope. First-row focus changes call requestFocusSafely directly,
 * without launching a coroutine.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamMovie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MovieGridMoveUpAction(
    private val index: Int,
    private val columns: Int,
    private val recentlyWatchedDelete: FocusRequester,
    private val viewControl: FocusRequester,
    private val scope: CoroutineScope,
    private val selectedCategoryId: MutableState<String?>,
    private val visibleMovies: List<XtreamMovie>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val movieRequesters: MutableMap<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // When this literal id is selected, the control above the first row is
        // recentlyWatchedDelete instead of viewControl.
        if (index < columns && selectedCategoryId.value == "__recently_watched_movies__") {
            requestFocusSafely(recentlyWatchedDelete)
        } else if (index < columns) {
            requestFocusSafely(viewControl)
        } else {
            scope.launch {
                // Example with columns 4: index 9 targets 5, the same column one row up. Because
                // index is at least columns here, the target is never negative.
                requestMovie(
                    visibleMovies,
                    pageSize,
                    gridState,
                    columns,
                    pageStart,
                    movieRequesters,
                    index - columns,
                )
            }
        }
    }
}
