/*
 * Holds one episode's season and episode numbers, title and container extension, which defaults to
 * mp4, plus optional plot, duration, poster and added time.
 */
package com.elvimex.tv.data.xtream

data class XtreamEpisode(
    val id: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val containerExtension: String = "mp4",
    val plot: String = "",
    val duration: String = "",
    val durationSeconds: Long? = null,
    val posterUrl: String? = null,
    val addedAtEpochSeconds: Long? = null,
)
