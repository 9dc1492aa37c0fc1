/*
 * Mirrors player events into Compose state for VOD playback: a revision counter per tracks change,
 * the formatted resolution, the playing flag, and an optional callback when playback ends.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

class VodPlayerListener internal constructor(
    private val tracksRevision: MutableState<Int>,
    private val resolutionLabel: MutableState<String?>,
    private val playing: MutableState<Boolean>,
    private val onPlaybackEnded: (() -> Unit)?,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        tracksRevision.value++
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        resolutionLabel.value = formatPlaybackResolution(videoSize)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Only STATE_ENDED acts and other states are ignored; a null callback also makes it a
            // no-op.
            Player.STATE_ENDED -> onPlaybackEnded?.invoke()
        }
    }
}
