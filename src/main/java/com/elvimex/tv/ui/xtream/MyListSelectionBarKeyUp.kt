/*
 * Key callback for the selection bar. It consumes the key-down of DirectionUp and does nothing
 * else, so Up presses stop there, and every other event returns false.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object MyListSelectionBarKeyUp : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp
}
