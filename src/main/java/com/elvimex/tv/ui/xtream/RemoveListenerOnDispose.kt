/*
 * Removes this listener from the player when the owning Compose DisposableEffect is disposed,
 * ending its callbacks.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class RemoveListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
