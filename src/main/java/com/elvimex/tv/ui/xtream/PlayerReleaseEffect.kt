/*
 * Disposal result that calls release on the given player controller when the effect is disposed.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult
import com.elvimex.tv.playback.LivePlayerController

private class PlayerReleaseEffect(private val playerController: LivePlayerController) : DisposableEffectResult {
    override fun dispose() {
        playerController.release()
    }
}
