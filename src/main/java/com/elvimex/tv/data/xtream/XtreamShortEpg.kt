/*
 * Fetches short program guides per channel, running each request and parse in its own async task,
 * and turns failed channels into empty lists.
 */
package com.elvimex.tv.data.xtream

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

internal suspend fun loadShortEpg(
    channels: List<XtreamChannel>,
    client: XtreamClient,
    credentials: XtreamCredentials,
): XtreamEpgResult {
    // Returning early keeps the all-failed check below from reading zero failures out of zero
    // channels as an error.
    if (channels.isEmpty()) return XtreamEpgResult.Success(emptyMap())
    val endpoint = client.endpoint(credentials)
    // Query at most six distinct channels, in parallel; one failure does not cancel the others.
    val uniqueChannels = channels.distinctBy { it.id }.take(6)
    val results = supervisorScope {
        uniqueChannels.map { channel ->
            async {
                val result = runCatching {
                    val body = client.request(
                        "$endpoint&action=get_short_epg&stream_id=${channel.id}&limit=12",
                    )
                    client.parseShortEpg(channel.id, body)
                }
                channel.id to result.getOrNull()
            }
        }.awaitAll()
    }
    val failureCount = results.count { (_, programs) -> programs == null }
    val payload = results.associate { (id, programs) -> id to (programs ?: emptyList()) }
    // Partial failure still succeeds: if two of six channels fail, the map holds four guides and
    // two empty lists.
    if (failureCount == uniqueChannels.size) {
        return XtreamEpgResult.Error("Program guide is unavailable from this provider.")
    }
    return XtreamEpgResult.Success(payload)
}
