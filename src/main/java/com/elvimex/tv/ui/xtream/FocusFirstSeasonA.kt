/*
 * Suspends while handing the season list, scroll state and requester map to focusSeason, so
 * callers must run it inside a coroutine.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeason

/**
 * Always targets index 0.
 */
internal suspend fun focusFirstSeason(
    seasons: List<XtreamSeason>,
    seasonState: LazyListState,
    seasonRequesters: MutableMap<Int, FocusRequester>
) {
    focusSeason(seasons, seasonState, seasonRequesters, 0)
}
