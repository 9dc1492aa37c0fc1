/*
 * Handles a right-key press on the movie grid cell at index by moving focus to the next index in
 * the same row. The move is launched as a coroutine on scope and delegated to requestMovie,
 * together with the paging state and focus requesters.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamMovie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MovieGridMoveRightAction(
    private val index: Int,
    private val columns: Int,
    private val scope: CoroutineScope,
    private val visibleMovies: List<XtreamMovie>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val movieRequesters: MutableMap<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Only move right when not already in the last column.
        if (index % columns < columns - 1) {
            scope.launch {
                requestMovie(
                    visibleMovies,
                    pageSize,
                    gridState,
                    columns,
                    pageStart,
                    movieRequesters,
                    index + 1,
                )
            }
        }
    }
}
