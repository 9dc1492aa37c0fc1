/*
 * Fetches one channel's catch-up schedule through the client and wraps it in a success or error
 * result, turning any failure into a readable message.
 */
package com.elvimex.tv.data.xtream

import java.net.SocketTimeoutException

internal suspend fun loadCatchupSchedule(
    channel: XtreamChannel,
    client: XtreamClient,
    credentials: XtreamCredentials,
): XtreamCatchupResult {
    // Channels without catch-up return an error here without making a network request.
    if (!channel.catchupEnabled) {
        return XtreamCatchupResult.Error("Catch-up is unavailable for this channel.")
    }
    return try {
        val body = client.request(
            "${client.endpoint(credentials)}&action=get_simple_data_table&stream_id=${channel.id}",
        )
        XtreamCatchupResult.Success(client.parseCatchupSchedule(channel.id, body))
    } catch (_: SocketTimeoutException) {
        XtreamCatchupResult.Error("The catch-up schedule took too long to respond.")
    } catch (_: Exception) {
        XtreamCatchupResult.Error("Catch-up is unavailable from this provider.")
    }
}
