/*
 * Progress of one watched episode, deriving resumability and a fraction from 0 to 1.
 */
package com.elvimex.tv.data.library

data class EpisodePlaybackRecord(
    val seriesId: Int,
    val episodeId: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val positionMs: Long,
    val durationMs: Long,
    val lastWatchedEpochMs: Long,
    val completed: Boolean = false,
) {
    /**
     * At 45,000 of 1,800,000 ms this resumes. At 1,750,000 only 50,000 ms remain, so it does not.
     * A duration of zero or less skips the remaining check.
     */
    val hasResumePosition: Boolean
        get() =
            positionMs >= MIN_EPISODE_RESUME_MS &&
                (durationMs <= 0 || durationMs - positionMs >= MIN_EPISODE_REMAINING_MS)

    val progress: Float
        get() =
            when {
                completed -> 1f
                // Clamped so a position past the duration still gives 1.
                durationMs > 0 -> (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
                else -> 0f
            }
}
