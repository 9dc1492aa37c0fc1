/*
 * Runs when the movies screen's effect is disposed. It saves the playback position of the last
 * playing movie for profileId, then releases the player. As the DisposableEffectResult, its
 * dispose is called by Compose when the effect leaves composition or restarts.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.elvimex.tv.data.library.MoviePlaybackPreferencesRepository
import com.elvimex.tv.data.xtream.XtreamMovie
import com.elvimex.tv.playback.LivePlayerController

class MoviesScreenDisposeEffect(
    private val playerController: LivePlayerController,
    private val latestPlayingMovieState: State<XtreamMovie?>,
    private val moviePlayback: MoviePlaybackPreferencesRepository,
    private val profileId: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is saved when no movie was playing. Negative position or duration values are
        // stored as 0.
        latestPlayingMovieState.value?.let { movie ->
            moviePlayback.save(
                profileId,
                movie.id,
                playerController.player.currentPosition.coerceAtLeast(0L),
                playerController.player.duration.coerceAtLeast(0L),
            )
        }
        // The player is released only after the save, because the saved position and duration are
        // read from it.
        playerController.release()
    }
}
