/*
 * Feeds player events into Compose state: a tracks change bumps a revision counter, a size change
 * refreshes the resolution label, and a playback-state change re-runs focus setup on the view.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

class LegacyVodPlayerListener internal constructor(
    private val tracksRevision: MutableState<Int>,
    private val resolutionLabel: MutableState<String?>,
    private val playerView: MutableState<OverlayAwareVodPlayerView?>,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        tracksRevision.value++
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        resolutionLabel.value = formatPlaybackResolution(videoSize)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Deferred with post; the state is re-read when the block runs, so a view cleared
        // meanwhile is skipped.
        playerView.value?.post {
            playerView.value?.installVodControllerFocus()
        }
    }
}
