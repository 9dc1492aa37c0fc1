/*
 * Holds one profile's playback records keyed by movie id.
 */
package com.elvimex.tv.data.library

data class MoviePlaybackSnapshot(
    val records: Map<Int, MoviePlaybackRecord> = emptyMap(),
) {
    /**
     * Newest first by last-watched time; ties keep map iteration order because the sort is stable.
     */
    val recentlyWatchedMovieIds: List<Int>
        get() = records.values
            .sortedByDescending { it.lastWatchedEpochMs }
            .map { it.movieId }
}
