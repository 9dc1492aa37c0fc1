/*
 * Turns key presses on the fullscreen live player into actions, returning true when the event is
 * consumed. The checks run in a fixed order. Key-up events and Back pass through untouched. A
 * confirm key retries playback while an error is set. An open EPG panel lets every remaining key
 * pass. Up and down switch channels, right hides the overlay and opens the guide, and any other
 * key first reveals the overlay.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class FullscreenPlayerKeyHandler(
    private val error: String?,
    private val onRetry: () -> Unit,
    private val epgPanelVisible: Boolean,
    private val onPreviousChannel: () -> Unit,
    private val onNextChannel: () -> Unit,
    private val onShowEpg: () -> Unit,
    private val overlayActivity: MutableState<Int>,
    private val overlayVisible: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        if (keyEvent.type != KeyEventType.KeyDown) return false
        if (native.keyCode == android.view.KeyEvent.KEYCODE_BACK) return false

        // This check comes before the EPG test, so retry still works while the panel is open.
        if (error != null && native.keyCode in LIVE_PLAYBACK_CONFIRM_KEY_CODES) {
            onRetry()
            return true
        }
        if (epgPanelVisible) return false

        // Every key reaching this point bumps the activity counter, including keys that end up
        // unconsumed.
        overlayActivity.value += 1
        when (keyEvent.key) {
            Key.DirectionUp -> {
                onPreviousChannel()
                return true
            }
            Key.DirectionDown -> {
                onNextChannel()
                return true
            }
            Key.DirectionRight -> {
                overlayVisible.value = false
                onShowEpg()
                return true
            }
        }
        // For any other key, the first press only reveals the overlay and is consumed. Once the
        // overlay is visible, such keys fall through to other handlers.
        if (!overlayVisible.value) {
            overlayVisible.value = true
            return true
        }
        return false
    }
}
