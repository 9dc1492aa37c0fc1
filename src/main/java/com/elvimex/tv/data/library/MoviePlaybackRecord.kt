/*
 * One movie's saved playback point and when it was last watched.
 */
package com.elvimex.tv.data.library

data class MoviePlaybackRecord(
    val movieId: Int,
    val positionMs: Long,
    val durationMs: Long,
    val lastWatchedEpochMs: Long,
) {
    /**
     * True from 30,000 ms in, unless a known duration leaves under 60,000 ms; e.g. 100,000 of
     * 130,000 leaves 30,000, so false.
     */
    val hasResumePosition: Boolean
        get() = positionMs >= MIN_RESUME_POSITION_MS &&
            (durationMs <= 0L || durationMs - positionMs >= MIN_REMAINING_MS)
}
