/*
 * Wraps a down-move from one episode row as a no-argument callback, so a row can take it as a
 * plain handler while the suspending focus work still runs.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamEpisode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FocusNextEpisodeAction(
    private val scope: CoroutineScope,
    private val index: Int,
    private val episodes: List<XtreamEpisode>,
    private val episodeState: LazyListState,
    private val episodeRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // invoke cannot suspend, so each call launches a new coroutine in scope to run
        // focusNextEpisode.
        scope.launch { focusNextEpisode(index, episodes, episodeState, episodeRequesters) }
    }
}
