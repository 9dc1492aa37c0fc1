package com.elvimex.tv.data.xtream

import com.elvimex.tv.data.library.libraryProfileId

/**
 * Runs a scheduled EPG refresh for background work. When no full refresh
 * is running and the next automatic refresh is not yet due, the cached
 * status is re-emitted instead of refreshing. After a successful full
 * refresh, waits for the pending maintenance job of the source.
 */
suspend fun XtreamEpgRepository.refreshForWorker(
    channels: List<XtreamChannel>,
    credentials: XtreamCredentials,
): Boolean {
    if (channels.isEmpty()) return false
    val profileId = credentials.libraryProfileId()
    val sourceId = credentials.epgSourceId()
    // Skips only when no full refresh is running and the next automatic refresh is still in the
    // future.
    if (!isFullRefreshInProgress(credentials) && nextAutomaticRefreshAt(credentials) > clockMillis()) {
        val status = store.status(profileId, sourceId)
        // isRefreshing is false since nothing runs here; replaced is true when the stored status
        // has no error text.
        XtreamEpgRepository.sharedUpdates.emit(
            EpgCacheUpdate(
                profileId = profileId,
                sourceId = sourceId,
                isRefreshing = false,
                replaced = status.lastError.isNullOrBlank(),
                status = status,
            ),
        )
        return true
    }
    val result = performFullRefresh(credentials, channels, updateStatusCard = true)
    if (result is EpgRefreshResult.Success) {
        // Waits for the source's maintenance job, if one is registered, before reporting success.
        maintenanceJobs[fullRefreshKey(profileId, sourceId)]?.join()
        return true
    }
    return false
}
