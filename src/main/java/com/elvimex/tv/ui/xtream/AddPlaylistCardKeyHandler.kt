/*
 * Returns true only for a key-down of the down or right arrow; key-up events and every other key
 * give false.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal val AddPlaylistCardKeyHandler: (KeyEvent) -> Boolean = { event ->
    event.type == KeyEventType.KeyDown &&
        (event.key == Key.DirectionDown || event.key == Key.DirectionRight)
}
