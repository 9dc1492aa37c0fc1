/*
 * Per-profile store of episode playback progress and an auto-advance switch. save returns the
 * resulting snapshot and stamps the current time unless a time is given. Auto-advance defaults to
 * off, and clearHistory defaults to clear.
 */
package com.elvimex.tv.data.library

interface EpisodePlaybackPreferencesRepository {
    fun save(
        profileId: String,
        seriesId: Int,
        episodeId: Int,
        seasonNumber: Int,
        episodeNumber: Int,
        positionMs: Long,
        durationMs: Long,
        watchedAtEpochMs: Long = System.currentTimeMillis(),
    ): EpisodePlaybackSnapshot

    fun load(profileId: String): EpisodePlaybackSnapshot

    fun autoAdvanceEnabled(profileId: String): Boolean = false

    fun setAutoAdvanceEnabled(
        profileId: String,
        enabled: Boolean,
    ) = Unit

    fun clear(profileId: String)

    fun clearHistory(profileId: String) {
        clear(profileId)
    }
}
