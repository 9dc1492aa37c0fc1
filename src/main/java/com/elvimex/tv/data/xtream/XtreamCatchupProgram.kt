/*
 * Immutable record of one catch-up program on a channel, with times in epoch seconds.
 */
package com.elvimex.tv.data.xtream

data class XtreamCatchupProgram(
    val id: String,
    val channelId: Int,
    val title: String,
    val description: String,
    val startEpochSeconds: Long,
    val endEpochSeconds: Long,
    val providerStartToken: String,
)
