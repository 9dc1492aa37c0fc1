/*
 * Renders one startup playlist card for a lazy list index, deriving focus, lock, edit and test-tag
 * state from the credentials at that index.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag

import com.elvimex.tv.data.xtream.XtreamCredentials

class StartupPlaylistItemContent(
    private val items: List<XtreamCredentials>,
    private val loading: Boolean,
    private val requestInitialFocus: Boolean,
    private val lockedPlaylistIds: Set<String?>,
    private val onEdit: ((XtreamCredentials) -> Unit)?,
    private val firstRequester: FocusRequester,
    private val onSelect: (XtreamCredentials) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Initial focus is requested only when not loading.
        val shouldRequestFocus = requestInitialFocus && !loading
        val locked = p.playlistId in lockedPlaylistIds
        // Null when onEdit is null; otherwise binds onEdit to this item.
        val editAction = onEdit?.let { action -> { action(p) } }
        // Only index 0 gets firstRequester.
        val focusModifier = if (index == 0) Modifier.focusRequester(firstRequester) else Modifier
        // Falls back to the index when playlistId is null, e.g. startup_playlist_card_3.
        val testTag = focusModifier.testTag("startup_playlist_card_${p.playlistId ?: index}")
        StartupPlaylistCard(p, loading, shouldRequestFocus, { onSelect(p) }, locked, editAction, testTag)
    }
}
