/*
 * Activates a candidate playlist server in its own active slot and reports the outcome through
 * shared mutable states. On success the candidate becomes the managed playlist and a confirmation
 * message is shown. On error the result's message is shown and the error flag is set.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.xtream.PlaylistServerActivationResult
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration
import com.elvimex.tv.data.xtream.PlaylistServerSlot

import kotlinx.coroutines.CoroutineScope

class SettingsScreenActivateCandidate(
    private val onActivateServer: suspend (PlaylistServerConfiguration, PlaylistServerSlot) -> PlaylistServerActivationResult,
    private val candidate: PlaylistServerConfiguration,
    private val playlistMessage: MutableState<String>,
    private val playlistMessageIsError: MutableState<Boolean>,
    private val managedPlaylistId: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val result = onActivateServer(candidate, candidate.activeSlot)) {
            is PlaylistServerActivationResult.Success -> {
                // The managed playlist id changes only on success, so an error leaves the
                // previously managed playlist selected.
                managedPlaylistId.value = candidate.playlistId
                playlistMessage.value = "${candidate.name} is now active."
                playlistMessageIsError.value = false
            }

            is PlaylistServerActivationResult.Error -> {
                playlistMessage.value = result.message
                playlistMessageIsError.value = true
            }
        }
    }
}
