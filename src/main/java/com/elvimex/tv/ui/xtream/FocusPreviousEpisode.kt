/*
 * Moves focus one row up the episode list through focusEpisode with index minus one;
 * FocusPreviousEpisodeAction keeps index 0 from reaching here.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamEpisode

internal suspend fun focusPreviousEpisode(
    index: Int,
    episodes: List<XtreamEpisode>,
    episodeState: LazyListState,
    episodeRequesters: Map<Int, FocusRequester>,
) {
    focusEpisode(episodes, episodeState, episodeRequesters, index - 1)
}
