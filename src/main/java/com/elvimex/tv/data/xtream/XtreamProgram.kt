/*
 * Holds one scheduled program for a channel, with start and end given in epoch seconds.
 */
package com.elvimex.tv.data.xtream

data class XtreamProgram(
    val id: String,
    val channelId: Int,
    val title: String,
    val description: String,
    val startEpochSeconds: Long,
    val endEpochSeconds: Long,
)
