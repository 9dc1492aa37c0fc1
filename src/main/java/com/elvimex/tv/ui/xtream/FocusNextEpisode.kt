/*
 * Moves focus one row down the episode list by asking focusEpisode for index plus one; this
 * function does no bounds check of its own.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamEpisode

internal suspend fun focusNextEpisode(
    index: Int,
    episodes: List<XtreamEpisode>,
    episodeState: LazyListState,
    episodeRequesters: Map<Int, FocusRequester>,
) {
    focusEpisode(episodes, episodeState, episodeRequesters, index + 1)
}
