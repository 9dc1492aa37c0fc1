/*
 * Wraps XtreamClient.loadMovies as a suspend function value taking credentials and returning its
 * result unchanged.
 */
package com.elvimex.tv.data.xtream

private class XtreamLoadMoviesRef(
    private val client: XtreamClient,
) : suspend (XtreamCredentials) -> XtreamMoviesResult {
    override suspend fun invoke(credentials: XtreamCredentials): XtreamMoviesResult {
        return client.loadMovies(credentials)
    }
}
