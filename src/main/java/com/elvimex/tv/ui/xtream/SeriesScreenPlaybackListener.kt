/*
 * Listens to the media3 player on the series screen to store episode progress and to raise the
 * end-of-episode prompt. A stop in playback after it has started, and the ended state, both call
 * saveCurrentEpisode with the shared episode, series and snapshot states. On end, the next episode
 * and the countdown flag are copied into state that the prompt reads.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player

import com.elvimex.tv.data.library.EpisodePlaybackPreferencesRepository
import com.elvimex.tv.data.library.EpisodePlaybackSnapshot
import com.elvimex.tv.data.xtream.XtreamEpisode
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.playback.LivePlayerController

internal class SeriesScreenPlaybackListener(
    private val playerController: LivePlayerController,
    private val episodePlayback: EpisodePlaybackPreferencesRepository,
    private val profileId: String,
    private val playingEpisode: MutableState<XtreamEpisode?>,
    private val openedSeries: MutableState<XtreamSeries?>,
    private val playbackSnapshot: MutableState<EpisodePlaybackSnapshot?>,
    private val latestNextEpisode: State<XtreamEpisode?>,
    private val episodeEndNext: MutableState<XtreamEpisode?>,
    private val latestAutoAdvanceEnabled: State<Boolean>,
    private val endPromptAutoCountdown: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // A position of 0 means nothing has been watched yet, so stopping at the very start saves
        // nothing.
        if (!isPlaying && playerController.player.currentPosition > 0) {
            saveCurrentEpisode(
                playerController,
                episodePlayback,
                profileId,
                playingEpisode,
                openedSeries,
                playbackSnapshot
            )
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Unlike the pause path, the ended state saves without checking the player position.
        if (playbackState == Player.STATE_ENDED) {
            saveCurrentEpisode(
                playerController,
                episodePlayback,
                profileId,
                playingEpisode,
                openedSeries,
                playbackSnapshot
            )
            // The State values are read when the callback fires, so the latest next episode and
            // auto-advance setting are used. When there is no next episode, the prompt state is
            // left unchanged.
            latestNextEpisode.value?.let { next ->
                episodeEndNext.value = next
                endPromptAutoCountdown.value = latestAutoAdvanceEnabled.value
            }
        }
    }
}
