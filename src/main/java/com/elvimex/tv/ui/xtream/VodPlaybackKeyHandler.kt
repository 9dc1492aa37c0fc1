/*
 * Maps D-pad presses on the progress bar to seeks or a focus jump. A Compose key modifier calls it
 * once per key event, and the returned Boolean says whether the event was consumed.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

/**
 * Key handling on the progress bar: left/right seek, up/down move focus to the play/pause control.
 * Every handled key bumps the interaction revision.
 */
internal class VodPlaybackKeyHandler(
    private val player: ExoPlayer,
    private val positionMs: MutableState<Long>,
    private val progressRequester: FocusRequester,
    private val controlRequesters: Map<String, FocusRequester>,
    private val interactionRevision: MutableState<Int>
) {
    operator fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act, so each press seeks or moves focus once; key-up and other
        // event types return false unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.DirectionLeft -> {
                // The step back is 5,000 ms and the step forward is 15,000 ms, so the two
                // directions are not symmetric.
                seekBy(player, positionMs, -5_000L)
            }
            Key.DirectionRight -> {
                seekBy(player, positionMs, 15_000L)
            }
            Key.DirectionUp,
            Key.DirectionDown -> {
                // Up and Down both target the "play_pause" key in controlRequesters; the progress
                // bar's own requester is passed as well.
                focusControl(
                    progressRequester = progressRequester,
                    requesters = controlRequesters,
                    target = "play_pause"
                )
            }
            else -> return false
        }
        // Only the four arrow keys reach this point; other keys returned false above and leave the
        // counter unchanged.
        interactionRevision.value += 1
        return true
    }
}
