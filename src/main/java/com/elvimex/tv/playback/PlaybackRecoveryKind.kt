/*
 * Each kind can be acquired once from PlaybackRecoveryBudget until reset.
 */
package com.elvimex.tv.playback

internal enum class PlaybackRecoveryKind {
    SAME_STREAM,
    DECODER_RESTART,
}
