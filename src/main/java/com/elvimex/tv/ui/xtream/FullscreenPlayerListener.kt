/*
 * Player listener that rewrites the shared resolution label whenever the video size changes, so
 * anything reading that state sees the new value.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class FullscreenPlayerListener(
    private val resolutionLabel: MutableState<String?>,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        resolutionLabel.value = formatPlaybackResolution(videoSize)
    }
}
