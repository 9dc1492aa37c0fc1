/*
 * Up-move callback for an episode row: from the first row, focus leaves the list for the top
 * requester, otherwise a coroutine moves it to the previous episode.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamEpisode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FocusPreviousEpisodeAction(
    private val index: Int,
    private val topRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val episodes: List<XtreamEpisode>,
    private val episodeState: LazyListState,
    private val episodeRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Row 0 has no previous episode, so focus goes to topRequester instead of asking for row
        // -1; from row 3, for example, the else branch targets row 2.
        if (index == 0) {
            topRequester.tryRequestFocus()
        } else {
            scope.launch { focusPreviousEpisode(index, episodes, episodeState, episodeRequesters) }
        }
    }
}
