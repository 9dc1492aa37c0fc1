/*
 * Removes a legacy VOD listener from the controller's player when the Compose effect returning
 * this object is disposed.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult

import com.elvimex.tv.playback.LivePlayerController

class LegacyPlayerListenerDisposable(
    private val playerController: LivePlayerController,
    private val listener: LegacyVodPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        playerController.player.removeListener(listener)
    }
}
