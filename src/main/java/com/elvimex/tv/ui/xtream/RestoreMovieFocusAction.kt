/*
 * Restores focus to the selected movie in the grid. It skips the work for a locked category that
 * is not the one currently unlocked, or for an empty movie list. Otherwise it finds the selected
 * movie's position and, after one frame, hands that position to requestMovie with the grid's
 * paging and requester data.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamMovie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreMovieFocusAction(
    private val savedLockedCategoryIds: Set<String>,
    private val visibleMovies: List<XtreamMovie>,
    private val scope: CoroutineScope,
    private val selectedCategoryIdState: MutableState<String?>,
    private val unlockedCategoryIdState: MutableState<String?>,
    private val selectedMovieState: MutableState<XtreamMovie?>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val columns: Int,
    private val pageStartState: MutableState<Int>,
    private val movieRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Categorias bloqueadas só restauram o foco depois de desbloqueadas.
        if (savedLockedCategoryIds.contains(selectedCategoryIdState.value) &&
            unlockedCategoryIdState.value != selectedCategoryIdState.value
        ) return
        if (visibleMovies.isEmpty()) return
        // The selected movie is read at call time; if it is null or not in the list, indexOfFirst
        // gives -1, which is coerced to 0, so focus falls back to the first movie.
        val movieIndex = visibleMovies.indexOfFirst {
            it.id == selectedMovieState.value?.id
        }.coerceAtLeast(0)
        scope.launch {
            // Aguarda um frame antes de pedir o foco.
            withFrameNanos { }
            requestMovie(visibleMovies, pageSize, gridState, columns, pageStartState, movieRequesters, movieIndex)
        }
    }
}
