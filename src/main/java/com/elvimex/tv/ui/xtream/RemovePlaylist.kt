/*
 * Removes a playlist through the supplied callback, then clears the pending removal and reports
 * success or failure through the shared Compose states.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.PlaylistServerConfiguration

internal suspend fun removePlaylist(
    onRemoveConfiguration: suspend (String) -> Boolean,
    candidate: PlaylistServerConfiguration,
    configurations: List<PlaylistServerConfiguration>,
    onChangePlaylist: () -> Unit,
    pendingRemoval: MutableState<PlaylistServerConfiguration?>,
    playlistMessage: MutableState<String>,
    playlistMessageIsError: MutableState<Boolean>,
) {
    val removed = onRemoveConfiguration(candidate.playlistId)
    // The pending removal is cleared whether or not removal succeeded.
    pendingRemoval.value = null
    playlistMessage.value =
        if (removed) {
            "Playlist removed successfully."
        } else {
            "Playlist could not be removed. Try again."
        }
    // The error flag is the inverse of the result, so only a failed removal shows its message as
    // an error.
    playlistMessageIsError.value = !removed
    // The removed playlist was the only one left, so another must be chosen.
    if (removed && configurations.size == 1) {
        onChangePlaylist()
    }
}
