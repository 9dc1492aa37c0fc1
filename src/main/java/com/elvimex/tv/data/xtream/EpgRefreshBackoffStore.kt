/*
 * Keeps per-key refresh backoff in a SharedPreferences file named after the database, under the
 * suffixes failures, short, coverageEnd and notBefore. read gives zeros for a key that was never
 * recorded. record reads the current state, updates both counters, and stores a notBefore of now
 * plus a delay from EpgRefreshPolicy.
 */
package com.elvimex.tv.data.xtream

import android.content.Context
import kotlin.ranges.coerceAtMost

internal class EpgRefreshBackoffStore(
    context: Context,
    databaseName: String,
) {
    private val preferences = context.getSharedPreferences(
        "epg_refresh_backoff_$databaseName",
        Context.MODE_PRIVATE,
    )

    fun read(key: String): EpgRefreshBackoff =
        EpgRefreshBackoff(
            failures = preferences.getInt("$key:failures", 0),
            shortResults = preferences.getInt("$key:short", 0),
            notBeforeMs = preferences.getLong("$key:notBefore", 0),
        )

    // A short guide only counts as a repeat if its coverage did not move on by more than half an hour;
    // otherwise the short count starts over at one.
    fun record(
        key: String,
        succeeded: Boolean,
        coverageEndSeconds: Long?,
        nowMs: Long,
    ) {
        val current = read(key)
        // A guide is short when its coverage ends within six hours of now; coverage is in seconds,
        // hence the multiplication by 1000.
        val shortGuide = succeeded &&
            coverageEndSeconds != null &&
            coverageEndSeconds * 1_000 <= nowMs + EpgRefreshPolicy.EARLY_WINDOW_MS
        val previousCoverage = preferences.getLong("$key:coverageEnd", 0L)
        val coverageMovedOn = coverageEndSeconds != null &&
            coverageEndSeconds > previousCoverage + 30 * 60 &&
            coverageEndSeconds > nowMs / 1_000 + 30 * 60
        // Failures cap at 4, which is where failureDelayMs reaches 15 min × 8 = 2 h.
        val failures = if (succeeded) 0 else (current.failures + 1).coerceAtMost(4)
        val shortResults = when {
            shortGuide -> if (coverageMovedOn) 1 else (current.shortResults + 1).coerceAtMost(4)
            !succeeded -> current.shortResults
            else -> 0
        }
        // A failed attempt keeps the old coverage end and short count. A full success stores
        // notBefore one hour ahead, because shortGuideDelayMs(0) clamps to one hour.
        preferences.edit()
            .putInt("$key:failures", failures)
            .putInt("$key:short", shortResults)
            .putLong("$key:coverageEnd", if (succeeded) coverageEndSeconds ?: 0 else previousCoverage)
            .putLong(
                "$key:notBefore",
                nowMs + if (succeeded) {
                    EpgRefreshPolicy.shortGuideDelayMs(shortResults)
                } else {
                    EpgRefreshPolicy.failureDelayMs(failures)
                },
            )
            .apply()
    }
}
