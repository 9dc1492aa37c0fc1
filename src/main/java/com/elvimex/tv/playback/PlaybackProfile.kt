package com.elvimex.tv.playback

/**
 * Network and buffering policy for live streams and movies.
 */
enum class PlaybackProfile(
    val connectTimeoutMs: Int,
    val readTimeoutMs: Int,
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferAfterRebufferMs: Int,
    val bufferingTimeoutMs: Long,
    val resumePositionAfterReconnect: Boolean,
    val targetBufferBytes: Int?,
    val prioritizeTimeOverBufferSize: Boolean,
) {
    /** Short startup buffer for live playback. */
    LIVE(
        connectTimeoutMs = 12_000,
        readTimeoutMs = 30_000,
        minBufferMs = 12_000,
        maxBufferMs = 45_000,
        bufferForPlaybackMs = 1_500,
        bufferAfterRebufferMs = 4_000,
        bufferingTimeoutMs = 20_000L,
        resumePositionAfterReconnect = false,
        targetBufferBytes = 48 * 1024 * 1024,
        prioritizeTimeOverBufferSize = false,
    ),

    /** Larger buffer for on-demand playback. */
    VOD(
        connectTimeoutMs = 12_000,
        readTimeoutMs = 30_000,
        minBufferMs = 20_000,
        maxBufferMs = 60_000,
        bufferForPlaybackMs = 2_000,
        bufferAfterRebufferMs = 5_000,
        bufferingTimeoutMs = 55_000L,
        resumePositionAfterReconnect = true,
        targetBufferBytes = null,
        prioritizeTimeOverBufferSize = true,
    ),
}
