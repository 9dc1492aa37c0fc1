/*
 * Returns a dispose handler that saves the current episode's playback progress and then releases
 * the player. The state holders are read only when disposal runs, so the episode and series used
 * are those current at that moment.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import com.elvimex.tv.data.library.EpisodePlaybackPreferencesRepository
import com.elvimex.tv.data.xtream.XtreamEpisode
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.playback.LivePlayerController

internal fun DisposableEffectScope.saveEpisodeProgressAndRelease(
    episodePlayback: EpisodePlaybackPreferencesRepository,
    profileId: String,
    playerController: LivePlayerController,
    latestEpisode: State<XtreamEpisode?>,
    latestOpenedSeries: State<XtreamSeries?>,
): DisposableEffectResult = onDispose {
    // Progress is saved only when both an episode and its series are set. A negative position or
    // duration is stored as 0.
    latestEpisode.value?.let { played ->
        latestOpenedSeries.value?.let { parentSeries ->
            episodePlayback.save(
                profileId = profileId,
                seriesId = parentSeries.id,
                episodeId = played.id,
                seasonNumber = played.seasonNumber,
                episodeNumber = played.episodeNumber,
                positionMs = playerController.player.currentPosition.coerceAtLeast(0L),
                durationMs = playerController.player.duration.coerceAtLeast(0L),
            )
        }
    }
    // Release comes after the save because position and duration are read from this same player.
    playerController.release()
}
