/*
 * Disposal result that removes the movie playback listener from the controller's player when the
 * effect leaves composition.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult

import com.elvimex.tv.playback.LivePlayerController

class MoviePlaybackListenerDisposable(
    private val playerController: LivePlayerController,
    private val listener: MoviePlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        playerController.player.removeListener(listener)
    }
}
