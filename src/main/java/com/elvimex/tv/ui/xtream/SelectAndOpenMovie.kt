/*
 * Marks one movie as both selected and opened when invoked, so the selection follows whatever is
 * opened.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamMovie

internal class SelectAndOpenMovie(
    private val movie: XtreamMovie,
    private val selectedMovieState: MutableState<XtreamMovie?>,
    private val openedMovieState: MutableState<XtreamMovie?>,
) : () -> Unit {
    override fun invoke() {
        // Both states end up holding the same movie instance.
        selectedMovieState.value = movie
        openedMovieState.value = movie
    }
}
