/*
 * Time a live channel was last watched, in epoch milliseconds.
 */
package com.elvimex.tv.data.library

data class LivePlaybackRecord(
    val channelId: Int,
    val lastWatchedEpochMs: Long,
)
