/*
 * Stores the per-profile history of watched live channels.
 */
package com.elvimex.tv.data.library

interface LivePlaybackPreferencesRepository {
    fun load(profileId: String): LivePlaybackSnapshot
    /**
     * The timestamp defaults to the current wall-clock time when omitted.
     */
    fun record(
        profileId: String,
        channelId: Int,
        watchedAtEpochMs: Long = System.currentTimeMillis(),
    ): LivePlaybackSnapshot

    fun clear(profileId: String)
}
