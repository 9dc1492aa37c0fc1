/*
 * Turns a request to focus the first episode into a no-argument callback. Each invoke starts a new
 * coroutine in the given scope, since focusFirstEpisode suspends, and returns without waiting for
 * it.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchEpisodeFocus(
    private val scope: CoroutineScope,
    private val episodes: List<XtreamEpisode>,
    private val episodeState: LazyListState,
    private val episodeRequesters: MutableMap<Int, FocusRequester>
) : () -> Unit {
    override fun invoke() = launchFirstEpisodeFocus()

    fun launchFirstEpisodeFocus() {
        scope.launch { focusFirstEpisode(episodes, episodeState, episodeRequesters) }
    }
}
