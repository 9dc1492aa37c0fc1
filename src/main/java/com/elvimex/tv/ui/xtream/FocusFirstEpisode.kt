/*
 * Moves focus to the first episode by handing index 0, with the unchanged list, scroll state and
 * requester map, to focusEpisode.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamEpisode

internal suspend fun focusFirstEpisode(
    episodes: List<XtreamEpisode>,
    episodeState: LazyListState,
    episodeRequesters: MutableMap<Int, FocusRequester>
) {
    focusEpisode(episodes, episodeState, episodeRequesters, 0)
}
