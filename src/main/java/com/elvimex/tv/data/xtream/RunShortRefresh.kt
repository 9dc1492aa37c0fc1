package com.elvimex.tv.data.xtream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Loads the short EPG for the requested channels in batches of six,
 * stores any received programs and publishes an [EpgCacheUpdate] with
 * `isRefreshing = false`, then clears the refresh job entry.
 */
internal suspend fun XtreamEpgRepository.runShortRefresh(
    scope: CoroutineScope,
    requestedChannels: List<XtreamChannel>,
    profileId: String,
    sourceId: String,
    refreshKey: String,
    credentials: XtreamCredentials,
) {
    // Batches of six load concurrently in scope, e.g. 14 channels give 6, 6 and 2; awaitAll throws
    // if any batch throws.
    val results = requestedChannels.chunked(XtreamEpgRepository.SHORT_EPG_BATCH_SIZE).map { batch ->
        scope.async {
            client.loadShortEpg(credentials, batch)
        }
    }.awaitAll()
    // Failed batches are dropped; replaced is true when at least one batch succeeded, even with no
    // programs.
    val successes = results.filterIsInstance<XtreamEpgResult.Success>()
    val programs = successes.flatMap { result ->
        result.programsByChannel.values.flatten()
    }
    // Nothing is written when every batch failed or returned no programs.
    if (programs.isNotEmpty()) {
        store.upsertPrograms(profileId, programs, clockMillis(), sourceId)
    }
    XtreamEpgRepository.sharedUpdates.emit(
        EpgCacheUpdate(
            profileId = profileId,
            sourceId = sourceId,
            fullRefresh = false,
            succeeded = successes.isNotEmpty(),
            status = store.status(profileId, sourceId),
        ),
    )
    refreshJobs.remove(refreshKey)
}
