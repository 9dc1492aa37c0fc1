/*
 * Bundles the movie grid's list, paging state and focus requesters, so that calling an instance
 * through its invoke operator passes them to requestMovie with index 0.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamMovie
import kotlinx.coroutines.CoroutineScope

internal class RequestFirstMovie(
    private val visibleMovies: List<XtreamMovie>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val columns: Int,
    private val pageStartState: MutableState<Int>,
    private val movieRequesters: Map<Int, FocusRequester>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The index is always 0, the first entry of visibleMovies.
        requestMovie(visibleMovies, pageSize, gridState, columns, pageStartState, movieRequesters, 0)
    }
}
