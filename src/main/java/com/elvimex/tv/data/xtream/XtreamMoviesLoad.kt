/*
 * Loads the movie catalogue by passing the credentials to the client's loadMoviesOnce.
 */
package com.elvimex.tv.data.xtream

internal suspend fun loadMovies(
    client: XtreamClient,
    credentials: XtreamCredentials,
): XtreamMoviesResult = client.loadMoviesOnce(credentials)
