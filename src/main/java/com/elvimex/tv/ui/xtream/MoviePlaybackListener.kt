/*
 * Turns player events into Compose state. Track changes bump tracksRevisionDelegate, and video
 * size changes set resolutionLabelDelegate via formatPlaybackResolution.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

class MoviePlaybackListener(
    private val tracksRevisionDelegate: MutableState<Int>,
    private val resolutionLabelDelegate: MutableState<String>,
    private val activePlayerViewDelegate: MutableState<RemoteAwarePlayerView?>
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // The counter carries no track data; it only changes so that readers of this state see
        // each track change.
        tracksRevisionDelegate.value = tracksRevisionDelegate.value + 1
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        resolutionLabelDelegate.value = formatPlaybackResolution(videoSize)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The view is read again inside the posted block, so the call is skipped if
        // activePlayerViewDelegate was cleared before the block runs.
        activePlayerViewDelegate.value?.post { activePlayerViewDelegate.value?.installHighContrastMovieControllerFocus() }
    }
}
