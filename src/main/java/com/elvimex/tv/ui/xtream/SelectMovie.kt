/*
 * Sets only the selected-movie state when invoked and leaves any opened movie untouched, unlike
 * SelectAndOpenMovie.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamMovie

internal class SelectMovie(
    private val movie: XtreamMovie,
    private val selectedMovieState: MutableState<XtreamMovie?>,
) : () -> Unit {
    override fun invoke() {
        selectedMovieState.value = movie
    }
}
