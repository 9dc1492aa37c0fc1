/*
 * Handles a down-key press on the movie grid cell at index by moving focus one row lower in
 * visibleMovies. The target index is computed here and handed, with the paging state and focus
 * requesters, to requestMovie in a coroutine on scope. Nothing happens on the last row.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamMovie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MovieGridMoveDownAction(
    private val index: Int,
    private val columns: Int,
    private val visibleMovies: List<XtreamMovie>,
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val movieRequesters: MutableMap<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Move down only if a next row exists; clamp to the last movie in a short final row.
        if ((index / columns + 1) * columns < visibleMovies.size) {
            scope.launch {
                requestMovie(
                    visibleMovies,
                    pageSize,
                    gridState,
                    columns,
                    pageStart,
                    movieRequesters,
                    (index + columns).coerceAtMost(visibleMovies.lastIndex),
                )
            }
        }
    }
}
