package com.elvimex.tv.data.xtream

import java.util.concurrent.CancellationException

/** Publishes progress around a manual guide refresh and turns failures into an error result. */
private suspend fun XtreamEpgRepository.manualRefreshRequest(
    profileId: String,
    sourceId: String,
    credentials: XtreamCredentials,
    refresh: suspend () -> EpgRefreshResult,
): EpgRefreshResult {
    // Progress is published before the refresh starts, so listeners see the manual refresh before
    // any result.
    XtreamEpgRepository.sharedUpdates.emit(EpgCacheUpdate(profileId, sourceId, isRefreshing = true, refreshSucceeded = false, status = status(credentials), isManual = true))
    val result =
        try {
            refresh()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (_: Exception) {
            val message = "The guide could not be refreshed."
            EpgRefreshResult.Error(message, status(credentials).copy(error = message))
        }
    // The final update carries the result's status, including the error message on failure.
    XtreamEpgRepository.sharedUpdates.emit(
        EpgCacheUpdate(
            profileId = profileId,
            sourceId = sourceId,
            isRefreshing = true,
            refreshSucceeded = result is EpgRefreshResult.Success,
            status = when (result) { is EpgRefreshResult.Success -> result.status; is EpgRefreshResult.Error -> result.status },
        ),
    )
    return result
}
