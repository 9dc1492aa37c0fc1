package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.elvimex.tv.playback.LivePlayerController

/**
 * Disposable that releases the current [LivePlayerController] and resets the
 * controller state to null.
 */
public class LivePreviewControllerRelease(private val
        livePreviewController: MutableState<LivePlayerController?>) : DisposableEffectResult {
  public override fun dispose() {
    // Releasing before clearing means the controller is never dropped unreleased. Null lets the
    // next preview build a new one.
    livePreviewController.value?.release()
    livePreviewController.value = null
  }
}
