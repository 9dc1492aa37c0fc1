/*
 * Identifies an episode's playback entry by its series and episode ids.
 */
package com.elvimex.tv.data.library

data class EpisodePlaybackKey(
    val seriesId: Int,
    val episodeId: Int,
)
