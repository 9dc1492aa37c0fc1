/*
 * Checks the entered PIN with the suspend verifier and then either unlocks or sets an error
 * message.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class PlaylistPinDialogVerify(
    private val onVerify: suspend (String) -> Boolean,
    private val onUnlocked: (String) -> Unit,
    private val pin: MutableState<String>,
    private val error: MutableState<String?>,
    private val checking: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Read once, so the value that is verified is the same one passed to the unlock callback,
        // even if the state changes while checking.
        val enteredPin = pin.value
        if (onVerify(enteredPin)) {
            onUnlocked(enteredPin)
        } else {
            error.value = "Incorrect playlist PIN."
        }
        checking.value = false
    }
}
