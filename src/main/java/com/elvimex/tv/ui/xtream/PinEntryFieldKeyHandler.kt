/*
 * Lets a PIN entry field pass focus onward: a key-down of D-pad Down calls onDown and is consumed,
 * while every other event returns false and is left to the field.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PinEntryFieldKeyHandler(
    private val onDown: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
            onDown()
            return true
        }
        return false
    }
}
