/*
 * Limits sampling to at most maxSamples grants within durationMs of the first grant, each at least
 * minIntervalMs after the previous one. Both methods are synchronized, so probes sharing one
 * instance see the same counts.
 */
package com.elvimex.tv.playback

class PlaybackMemoryProbeBudget(
    private val maxSamples: Int = 12,
    private val durationMs: Long = 180_000,
    private val minIntervalMs: Long = 10_000,
) {
    private var startedAt: Long? = null
    private var lastSampleAt: Long? = null
    private var samples = 0

    init {
        require(maxSamples > 0 && durationMs > 0 && minIntervalMs >= 0)
    }

    @Synchronized
    fun canContinue(nowMs: Long): Boolean {
        // Before the first grant there is no window yet, so sampling may always continue.
        val started = startedAt ?: return true
        return samples < maxSamples && nowMs >= started && nowMs - started < durationMs
    }

    @Synchronized
    fun acquire(nowMs: Long): Boolean {
        if (!canContinue(nowMs)) return false
        // Rejects a clock that went backwards and any gap under minIntervalMs. With the defaults,
        // after a grant at 1_000, a request at 8_000 is refused and one at 11_000 is granted.
        lastSampleAt?.let { last ->
            if (nowMs < last || nowMs - last < minIntervalMs) return false
        }
        if (startedAt == null) startedAt = nowMs
        lastSampleAt = nowMs
        samples += 1
        return true
    }
}
