/*
 * Returns a dispose handler that detaches the given listener from the controller's player when the
 * enclosing disposable effect leaves composition.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.common.Player
import com.elvimex.tv.playback.LivePlayerController

internal fun DisposableEffectScope.onDisposeListener(
    playerController: LivePlayerController,
    listener: Player.Listener,
): DisposableEffectResult = onDispose {
    playerController.player.removeListener(listener)
}
