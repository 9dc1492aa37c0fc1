package com.elvimex.tv.playback

const val DEFAULT_RATE_LIMIT_RETRY_MS = 3_000L
const val MAXIMUM_RATE_LIMIT_RETRY_MS = 15_000L
const val MINIMUM_RECOVERY_DELAY_MS = 900L

/**
 * Converts an HTTP Retry-After header into a bounded player retry delay.
 *
 * A missing header yields [defaultDelayMs]. A value that is not a whole
 * number of seconds between zero and [maximumDelayMs] (for example an
 * HTTP-date) yields null.
 */
internal fun retryAfterDelayMs(
    responseHeaders: Map<String, List<String>>,
    defaultDelayMs: Long = DEFAULT_RATE_LIMIT_RETRY_MS,
    maximumDelayMs: Long = MAXIMUM_RATE_LIMIT_RETRY_MS,
): Long? {
    // Only the first value of the first case-insensitively matching header is read.
    val headerValue = responseHeaders.entries
        .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
        ?.value
        ?.firstOrNull()
        ?.trim()
        ?: return defaultDelayMs
    val delaySeconds = headerValue.toLongOrNull() ?: return null
    // Negative or oversized values give null; with the 15 s maximum, 15 passes and 16 fails.
    if (delaySeconds !in 0..(maximumDelayMs / 1_000L)) return null
    // Zero seconds still waits 900 ms.
    return (delaySeconds * 1_000L).coerceAtLeast(MINIMUM_RECOVERY_DELAY_MS)
}
