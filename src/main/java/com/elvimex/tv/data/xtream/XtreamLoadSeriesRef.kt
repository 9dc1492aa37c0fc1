/*
 * Wraps XtreamClient.loadSeries as a suspend function value taking credentials and returning its
 * result unchanged.
 */
package com.elvimex.tv.data.xtream

private class XtreamLoadSeriesRef(
    private val client: XtreamClient,
) : suspend (XtreamCredentials) -> XtreamSeriesResult {
    override suspend fun invoke(credentials: XtreamCredentials): XtreamSeriesResult {
        return client.loadSeries(credentials)
    }
}
