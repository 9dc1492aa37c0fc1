package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for a text field used with a TV remote.
 *
 * A center / Enter / NumPad Enter key-down while the field is not being
 * edited switches it into edit mode ([editing] = true) and consumes the
 * event. Every other event is left unhandled (returns false), so focus
 * navigation is not intercepted.
 */
class TvTextFieldKeyHandler(private val editing: MutableState<Boolean>) : ((KeyEvent) -> Boolean) {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                if (!editing.value) {
                    editing.value = true
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
