package com.elvimex.tv.playback

/**
 * Limits automatic recovery to a bounded number of attempts, each recovery
 * kind being used at most once until [reset].
 */
internal class PlaybackRecoveryBudget(
    private val maximumAttempts: Int = DEFAULT_MAXIMUM_ATTEMPTS,
) {
    private val usedKinds = mutableSetOf<PlaybackRecoveryKind>()

    val attemptCount: Int get() = usedKinds.size
    val hasAttempts: Boolean get() = usedKinds.isNotEmpty()

    fun tryAcquire(kind: PlaybackRecoveryKind): Boolean {
        // A kind already used or a full budget is refused; with the default of 2 and two kinds,
        // each kind gets one try.
        if (kind in usedKinds || usedKinds.size >= maximumAttempts) return false
        usedKinds += kind
        return true
    }

    fun reset() {
        usedKinds.clear()
    }

    private companion object {
        const val DEFAULT_MAXIMUM_ATTEMPTS = 2
    }
}
