/*
 * Key callback for the group name field: a Down press hides the soft keyboard and moves focus to
 * the save control.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class GroupNameKeyHandler(
    private val keyboard: SoftwareKeyboardController?,
    private val saveFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the key-down event of DirectionDown is consumed; the key-up and every other key
        // return false and pass on.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
            // The ?. call skips hiding when the controller is null.
            keyboard?.hide()
            saveFocusRequester.requestFocus()
            true
        } else {
            false
        }
    }
}
