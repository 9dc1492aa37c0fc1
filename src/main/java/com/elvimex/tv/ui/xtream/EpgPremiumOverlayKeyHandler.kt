package com.elvimex.tv.ui.xtream

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// The overlay never consumes key events; they always pass through.
internal fun handleEpgPremiumOverlayKeyEvent(event: KeyEvent): Boolean {
    // A left press on key down is not consumed either, so the parent still receives it.
    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
        return false
    }
    return false
}
