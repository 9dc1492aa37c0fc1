/*
 * Steps forward one season: for index 2 it asks focusSeason for index 3, passing list, state and
 * requesters unchanged.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeason

internal suspend fun focusNextSeason(
    index: Int,
    seasons: List<XtreamSeason>,
    seasonState: LazyListState,
    seasonRequesters: MutableMap<Int, FocusRequester>
) {
    focusSeason(seasons, seasonState, seasonRequesters, index + 1)
}
