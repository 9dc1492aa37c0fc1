/*
 * Intercepts remote key presses on a Media3 player view. Back is always consumed, and
 * onExitRequested fires only on key-down. A first press of any key in VOD_REVEAL_KEY_CODES fires
 * onOverlayRequested; all other keys get default handling.
 */
package com.elvimex.tv.ui.xtream

import android.content.Context
import android.view.KeyEvent

import androidx.media3.ui.PlayerView

internal class OverlayAwareVodPlayerView(context: Context) : PlayerView(context) {
    var onOverlayRequested: () -> Unit = {}
    var onExitRequested: () -> Unit = {}

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) onExitRequested()
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
            event.keyCode in VOD_REVEAL_KEY_CODES
        ) {
            onOverlayRequested()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
