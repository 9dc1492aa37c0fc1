package com.elvimex.tv.playback

/**
 * Tracks a playback generation so that callbacks captured before the latest
 * [begin] or [invalidate] can be recognised as stale.
 */
internal class PlaybackSessionGuard {
    private var generation = 0L

    fun begin(): Long {
        generation += 1
        return generation
    }

    /**
     * Advances without handing out a token, so every outstanding token becomes stale.
     */
    fun invalidate() {
        generation += 1
    }

    fun isActive(candidate: Long): Boolean = candidate == generation
}
