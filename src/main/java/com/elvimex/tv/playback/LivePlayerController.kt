package com.elvimex.tv.playback

import androidx.media3.common.PlaybackException
import java.util.Locale

/**
 * True only for transient network failures, where retrying the same URL may succeed.
 */
fun shouldReconnectSameUrl(
    errorCode: Int,
    httpStatusCode: Int? = null,
): Boolean = when (errorCode) {
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    -> true
    // A null status and client errors other than 408, 425 and 429 are never retried.
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> httpStatusCode in setOf(
        408,
        425,
        429,
        500,
        502,
        503,
        504,
    )
    else -> false
}

/**
 * Timeouts restart only when the cause name is exactly this simple class name.
 */
fun shouldRestartDecoder(
    errorCode: Int,
    causeClassName: String? = null,
): Boolean = errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
    (errorCode == PlaybackException.ERROR_CODE_TIMEOUT && causeClassName == "StuckPlayerException")

/**
 * Clamps values into fixed ranges, e.g. a 2-hour duration reports 3,600,000 and -5 buffers report
 * 0.
 */
fun playbackMetricMetadata(
    profile: PlaybackProfile,
    durationMs: Long,
    bufferCount: Int,
    bufferDurationMs: Long,
    retryCount: Int,
    outcome: String,
): Map<String, Any> = mapOf(
    "durationMs" to durationMs.coerceIn(0L, 3_600_000L),
    "bufferCount" to bufferCount.coerceIn(0, 10_000),
    "bufferDurationMs" to bufferDurationMs.coerceIn(0L, 3_600_000L),
    "retryCount" to retryCount.coerceIn(0, 100),
    "playbackProfile" to profile.name.lowercase(Locale.ROOT),
    "outcome" to outcome,
)
