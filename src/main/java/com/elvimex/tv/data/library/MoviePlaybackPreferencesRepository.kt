/*
 * Per-profile movie playback storage: load reads a snapshot, save records one movie's position and
 * returns a snapshot, and clear wipes the profile.
 */
package com.elvimex.tv.data.library

interface MoviePlaybackPreferencesRepository {
    fun load(profileId: String): MoviePlaybackSnapshot
    fun save(
        profileId: String,
        movieId: Int,
        positionMs: Long,
        durationMs: Long,
        watchedAtEpochMs: Long = System.currentTimeMillis(),
    ): MoviePlaybackSnapshot
    fun clear(profileId: String)
}
