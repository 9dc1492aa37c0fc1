/*
 * Represents the outcome of a movie details request as details or an error.
 */
package com.elvimex.tv.data.xtream

sealed interface XtreamMovieDetailsResult {
    data class Success(val details: XtreamMovieDetails) : XtreamMovieDetailsResult
    /**
     * Unlike XtreamLoadResult.Error, this carries only a message.
     */
    data class Error(val message: String) : XtreamMovieDetailsResult
}
