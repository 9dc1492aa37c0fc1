/*
 * Filters remote keys for the VOD screen, where returning true consumes the key. With an error
 * set, Back exits and every other key-down goes to retry. Otherwise a reveal key opens the hidden
 * panel, or counts as interaction and passes on while the panel is open.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class VodKeyEventHandler(
    private val error: String?,
    private val onBack: () -> Unit,
    private val onRetry: () -> Unit,
    private val retryRequester: FocusRequester,
    private val panelVisible: MutableState<Boolean>,
    private val interactionRevision: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // The error is captured at construction, so a changed error needs a new handler.
        if (error != null && event.keyCode == android.view.KeyEvent.KEYCODE_BACK && keyEvent.type == KeyEventType.KeyDown) {
            onBack()
            return true
        }
        // Back without an error, and any Back key-up, is left to other handlers.
        if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK) return false
        if (keyEvent.type != KeyEventType.KeyDown) return false

        if (error != null) {
            if (event.keyCode in VOD_CONFIRM_KEY_CODES) {
                onRetry()
            } else {
                requestFocusSafely(retryRequester)
            }
            return true
        }

        val isRevealKey = event.keyCode in VOD_REVEAL_KEY_CODES
        return when {
            !panelVisible.value && isRevealKey -> {
                revealPanel(panelVisible, interactionRevision)
                true
            }
            // Returning false lets the focused control still act on the key.
            panelVisible.value && isRevealKey -> {
                interactionRevision.value++
                false
            }
            else -> false
        }
    }
}
