/*
 * Cleanup is due when it was never attempted, when the clock went backwards, or once an hour has
 * passed.
 */
package com.elvimex.tv.data.xtream

internal const val EPG_CLEANUP_INTERVAL_MS = 60L * 60 * 1000

internal fun epgCleanupDue(
    nowMillis: Long,
    lastAttemptMillis: Long?,
): Boolean =
    lastAttemptMillis == null ||
        nowMillis < lastAttemptMillis ||
        nowMillis - lastAttemptMillis >= EPG_CLEANUP_INTERVAL_MS
