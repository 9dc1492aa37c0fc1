/*
 * Live channel watch history keyed by channel id.
 */
package com.elvimex.tv.data.library

data class LivePlaybackSnapshot(
    val records: Map<Int, LivePlaybackRecord> = emptyMap(),
) {
    /**
     * Newest first; equal timestamps keep map iteration order because the sort is stable.
     */
    fun getRecentlyWatchedChannelIds(): List<Int> {
        return records.values
            .sortedByDescending { it.lastWatchedEpochMs }
            .map { it.channelId }
    }
}
