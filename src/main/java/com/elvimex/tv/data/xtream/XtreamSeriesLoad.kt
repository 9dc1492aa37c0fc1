/*
 * Loads the series catalogue by passing the credentials to the client's loadSeriesOnce.
 */
package com.elvimex.tv.data.xtream

internal suspend fun loadSeries(
    client: XtreamClient,
    credentials: XtreamCredentials,
): XtreamSeriesResult = client.loadSeriesOnce(credentials)
