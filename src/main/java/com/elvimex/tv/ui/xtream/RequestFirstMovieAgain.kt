/*
 * Holds the same grid inputs as RequestFirstMovie and, when invoked through its operator, makes
 * the same requestMovie call with index 0.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamMovie
import kotlinx.coroutines.CoroutineScope

internal class RequestFirstMovieAgain(
    private val visibleMovies: List<XtreamMovie>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val columns: Int,
    private val pageStartState: MutableState<Int>,
    private val movieRequesters: Map<Int, FocusRequester>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Nothing here depends on earlier calls, so invoking it again repeats the same request for
        // the first movie.
        requestMovie(visibleMovies, pageSize, gridState, columns, pageStartState, movieRequesters, 0)
    }
}
