/*
 * Steps back one season: index 2 becomes index 1 for focusSeason, and FocusSeasonOrTop calls it
 * only when index is above 0.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeason

internal suspend fun focusPreviousSeason(
    index: Int,
    seasons: List<XtreamSeason>,
    seasonState: LazyListState,
    seasonRequesters: MutableMap<Int, FocusRequester>
) {
    focusSeason(seasons, seasonState, seasonRequesters, index - 1)
}
