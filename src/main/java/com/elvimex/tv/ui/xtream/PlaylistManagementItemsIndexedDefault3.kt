/*
 * Renders one playlist card per lazy-list index, marked active when its id equals the active
 * playlist id and preparing when its id is in the preparing set. Card callbacks pass the server to
 * the supplied handlers, and editing writes one of two shared mutable states that the caller
 * observes.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

import com.elvimex.tv.data.xtream.PlaylistServerConfiguration

class PlaylistManagementItemsIndexedDefault3(
    private val items: List<PlaylistServerConfiguration>,
    private val activePlaylistId: String,
    private val preparingPlaylistIds: Set<String>,
    private val requester: FocusRequester,
    private val backRequester: FocusRequester,
    private val onSelect: (PlaylistServerConfiguration) -> Unit,
    private val onCancelPreparation: (PlaylistServerConfiguration) -> Unit,
    private val unlockedPins: Map<String, String>,
    private val onRemove: (PlaylistServerConfiguration) -> Unit,
    private val pinPromptFor: MutableState<PlaylistServerConfiguration?>,
    private val editOptionsFor: MutableState<PlaylistServerConfiguration?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val server = items[index]
        // Only the first card (index 0) gets the focus requester, and its upward focus goes to the
        // back requester, so pressing up on the top card reaches that target.
        PlaylistManagementCard(
            server = server,
            active = server.playlistId == activePlaylistId,
            preparing = server.playlistId in preparingPlaylistIds,
            modifier = Modifier
                .then(if (index == 0) Modifier.focusRequester(requester).focusProperties { up = backRequester } else Modifier),
            onSelect = { onSelect(server) },
            onCancel = { onCancelPreparation(server) },
            onEdit = {
                // A PIN-protected playlist must be unlocked before its options can be edited.
                if (server.pinConfigured && unlockedPins[server.playlistId] == null) {
                    // A locked playlist sets only the PIN prompt state, and the edit options state
                    // is left unchanged.
                    pinPromptFor.value = server
                } else {
                    // Reached when no PIN is configured or an unlocked PIN is already stored for
                    // this playlist id.
                    editOptionsFor.value = server
                }
            },
            onDelete = { onRemove(server) },
        )
    }
}
