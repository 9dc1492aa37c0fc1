/*
 * Treats a key event as handled only when it is a key-down of the down arrow and a callback is
 * present; only then does it run the callback and return true.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

private class ActionDownKeyHandler(
    private val onActionDown: (() -> Unit)?
) : (KeyEvent) -> Boolean {
    /**
     * Key-up events, other keys and a null callback all return false, which leaves the event
     * unconsumed.
     */
    override fun invoke(event: KeyEvent): Boolean = if (
        event.type == KeyEventType.KeyDown &&
        event.key == Key.DirectionDown &&
        onActionDown != null
    ) {
        onActionDown.invoke()
        true
    } else {
        false
    }
}
