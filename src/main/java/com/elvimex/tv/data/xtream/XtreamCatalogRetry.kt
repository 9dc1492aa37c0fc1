/*
 * Runs a catalog loader and retries after a fixed delay only while the result is a
 * SERVER_UNREACHABLE error, up to attempts calls in total.
 */
package com.elvimex.tv.data.xtream

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

suspend fun loadCatalogWithTransientRetry(
    attempts: Int = 2,
    retryDelayMs: Long = 1_200L,
    loader: suspend () -> XtreamLoadResult
): XtreamLoadResult {
    // An attempts value below 1 throws IllegalArgumentException; the defaults allow two calls,
    // 1200 ms apart.
    require(attempts >= 1)
    var result = runCatalogLoader(loader)
    // Only an unreachable server is worth another attempt.
    repeat(attempts - 1) {
        if (result !is XtreamLoadResult.Error ||
            result.failure != XtreamConnectionFailure.SERVER_UNREACHABLE) {
            return result
        }
        delay(retryDelayMs)
        result = runCatalogLoader(loader)
    }
    return result
}

private suspend fun runCatalogLoader(loader: suspend () -> XtreamLoadResult): XtreamLoadResult =
    try {
        loader()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        XtreamLoadResult.Error(
            message = "Macaw could not prepare this playlist. Please try again.",
            failure = XtreamConnectionFailure.SERVER_UNREACHABLE
        )
    }
