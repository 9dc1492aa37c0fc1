/*
 * Runs the given suspending movie loader and returns its result unchanged.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamMoviesResult

internal suspend fun movieRequest(loadMovies: suspend () -> XtreamMoviesResult): XtreamMoviesResult =
    loadMovies()
