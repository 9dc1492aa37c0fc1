/*
 * Handles a press on a movie cell: in selection mode it toggles the id in the selected set,
 * otherwise it opens the movie.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamMovie

internal class MovieItemClickAction(
    private val itemId: String,
    private val onOpenMovie: (XtreamMovie) -> Unit,
    private val movie: XtreamMovie,
    private val selectionMode: MutableState<Boolean>,
    private val selectedItemIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selectionMode.value) {
            selectedItemIds.value =
                if (selectedItemIds.value.contains(itemId)) selectedItemIds.value - itemId
                else selectedItemIds.value + itemId
        } else {
            onOpenMovie(movie)
        }
    }
}
