/*
 * Maps a movie to its id, as a reusable selector function.
 */
package com.elvimex.tv.data.xtream

object MovieIdSelector : (XtreamMovie) -> Int {
    override fun invoke(movie: XtreamMovie) = movie.id
}
