/*
 * A movie catalog load ends either as Success with a catalog or as Error, which may still carry a
 * retained catalog.
 */
package com.elvimex.tv.data.xtream

sealed interface XtreamMoviesResult {
    data class Success(
        val catalog: XtreamMovieCatalog,
    ) : XtreamMoviesResult

    data class Error(
        val message: String,
        val failure: XtreamConnectionFailure? = null,
        val retainedCatalog: XtreamMovieCatalog? = null,
    ) : XtreamMoviesResult
}
