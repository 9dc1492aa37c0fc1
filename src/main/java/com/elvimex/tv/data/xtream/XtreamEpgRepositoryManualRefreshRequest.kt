/*
 * Wraps a manual guide refresh with two updates on the repository's process-wide flow: one marked
 * in progress with the current status before running, and one afterwards with the success flag and
 * the result's status. Any non-cancellation exception becomes an Error whose status carries the
 * generic message as lastError.
 */
package com.elvimex.tv.data.xtream

import java.util.concurrent.CancellationException

/** Publishes progress around a manual guide refresh and turns failures into an error result. */
private suspend fun XtreamEpgRepository.manualRefreshRequest(
    profileId: String,
    sourceId: String,
    credentials: XtreamCredentials,
    refresh: suspend () -> EpgRefreshResult,
): EpgRefreshResult {
    XtreamEpgRepository.sharedUpdates.emit(EpgCacheUpdate(profileId, sourceId, fullRefresh = true, succeeded = false, status = status(credentials), inProgress = true))
    val result =
        try {
            refresh()
        } catch (throwable: CancellationException) {
            // Cancellation skips the closing update.
            throw throwable
        } catch (_: Exception) {
            val message = "The guide could not be refreshed."
            EpgRefreshResult.Error(message, status(credentials).copy(lastError = message))
        }
    XtreamEpgRepository.sharedUpdates.emit(
        EpgCacheUpdate(
            profileId = profileId,
            sourceId = sourceId,
            fullRefresh = true,
            succeeded = result is EpgRefreshResult.Success,
            status = when (result) { is EpgRefreshResult.Success -> result.status; is EpgRefreshResult.Error -> result.status },
        ),
    )
    return result
}
