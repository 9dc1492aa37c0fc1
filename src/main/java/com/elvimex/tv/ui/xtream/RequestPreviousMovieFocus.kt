/*
 * Captures a movie's position in the grid together with the grid's paging and focus data, and on
 * invoke asks requestMovie for the position just before it.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamMovie
import kotlinx.coroutines.CoroutineScope

internal class RequestPreviousMovieFocus(
    private val index: Int,
    private val visibleMovies: List<XtreamMovie>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val columns: Int,
    private val pageStartState: MutableState<Int>,
    private val movieRequesters: Map<Int, FocusRequester>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // For index 5 the request goes to 4; index 0 yields -1, which is passed on without
        // clamping.
        requestMovie(visibleMovies, pageSize, gridState, columns, pageStartState, movieRequesters, index - 1)
    }
}
