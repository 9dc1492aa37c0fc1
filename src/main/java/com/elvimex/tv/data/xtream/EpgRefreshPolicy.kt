package com.elvimex.tv.data.xtream

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal object EpgRefreshPolicy {
    const val SAMPLE_CHANNELS = 48
    const val PAGE_WINDOW_MS = 3 * 60 * 60 * 1_000L
    const val EARLY_WINDOW_MS = 6 * 60 * 60 * 1_000L
    const val HOUR_MS = 60 * 60 * 1_000L

    // Gaps between programmes up to this long still count as continuous coverage.
    private const val GAP_TOLERANCE_SECONDS = 5 * 60L

    /** Coverage that at least 75 % of the sample has reached, with a small minimum-sample allowance. */
    fun coverageEnd(
        ranges: Collection<List<EpgTimeRange>>,
        nowSeconds: Long,
    ): Long? {
        val ends = ranges
            .filter { it.isNotEmpty() }
            .map { channel ->
                var end = nowSeconds
                for (programme in channel.sortedBy { it.start }) {
                    when {
                        programme.end <= end || programme.end <= programme.start -> Unit
                        // With end 1000, a programme from 1200 to 4000 moves end to 4000. A start
                        // after 1300 stops the scan.
                        programme.start <= end + GAP_TOLERANCE_SECONDS -> end = programme.end
                        else -> break
                    }
                }
                end
            }
            .sorted()
        if (ends.isEmpty()) return null
        // One channel uses ends[0], 8 channels use ends[1] and 12 channels use ends[2].
        val sparseAllowance = if (ends.size == 1) 1 else max(2, ceil(ends.size / 4.0).toInt())
        // A lower order statistic: fewer than a quarter of the channels may have a shorter guide
        // horizon, the rest have reached this end.
        return ends[sparseAllowance - 1]
    }

    /**
     * 1 failure gives 15 minutes, doubling up to 2 hours from 4 failures on. Values of 0 or less
     * count as 1.
     */
    fun failureDelayMs(failures: Int): Long = 15 * 60 * 1_000L * (1L shl (failures - 1).coerceIn(0, 3))
    /**
     * Counts of 1, 2, 3 and 4 or more give 1, 2, 4 and 6 hours.
     */
    fun shortGuideDelayMs(shortResults: Int): Long =
        min(EARLY_WINDOW_MS, HOUR_MS * (1L shl (shortResults - 1).coerceIn(0, 3)))

    /**
     * The refresh is due at the earlier of the daily interval and the start of the early window before
     * coverage ends, but not before the backoff schedule or a plausible `notBefore`.
     */
    fun nextRefreshAt(
        nowMs: Long,
        lastSuccessMs: Long?,
        lastAttemptMs: Long?,
        failed: Boolean,
        coverageEndSeconds: Long?,
        failures: Int = 0,
        shortResults: Int = 0,
        notBeforeMs: Long = 0,
        dailyIntervalMs: Long = 24 * HOUR_MS,
    ): Long {
        // A timestamp ahead of now makes the schedule now and drops notBefore.
        val hasFutureTimestamp = (lastSuccessMs ?: 0) > nowMs || (lastAttemptMs ?: 0) > nowMs
        val attempt = lastAttemptMs?.takeIf { it <= nowMs }
        val success = lastSuccessMs?.takeIf { it <= nowMs }
        val daily = success?.plus(dailyIntervalMs) ?: nowMs
        val coverage = coverageEndSeconds?.let { it * 1_000 - EARLY_WINDOW_MS } ?: daily
        val schedule = if (hasFutureTimestamp) {
            nowMs
        } else when {
            failed -> (attempt ?: nowMs) + failureDelayMs(failures)
            // An attempt after the last success that is not flagged as failed waits the first
            // failure delay.
            attempt != null && (success == null || attempt > success) -> attempt + failureDelayMs(1)
            success == null -> nowMs
            else -> success + shortGuideDelayMs(shortResults)
        }
        // A `notBefore` further ahead than the early window is treated as a bad clock value and ignored.
        val protectedNotBefore = notBeforeMs.takeIf { !hasFutureTimestamp && it <= nowMs + EARLY_WINDOW_MS } ?: 0L
        return max(minOf(daily, coverage), max(schedule, protectedNotBefore))
    }
}
