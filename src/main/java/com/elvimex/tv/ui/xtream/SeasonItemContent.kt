/*
 * Renders one row of the season list as a SeriesSeasonRow and connects its selection and four
 * arrow-key callbacks. It is invoked as item content on LazyItemScope with the row index and looks
 * the season up in items. Each callback object is built inside remember, so a row keeps the same
 * instance until one of that callback's keys changes. Up and down move between seasons or out to
 * the top, left focuses topRequester, and right enters the episode list.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamEpisode
import com.elvimex.tv.data.xtream.XtreamSeason

import kotlinx.coroutines.CoroutineScope

internal class SeasonItemContent(
    private val items: List<XtreamSeason>,
    private val selectedSeasonNumber: Int?,
    private val seasonRequesters: MutableMap<Int, FocusRequester>,
    private val onSeasonSelected: (XtreamSeason) -> Unit,
    private val trailerAvailable: Boolean,
    private val trailerRequester: FocusRequester,
    private val allowFavorite: Boolean,
    private val favoriteRequester: FocusRequester,
    private val topRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val seasons: List<XtreamSeason>,
    private val seasonState: LazyListState,
    private val episodes: List<XtreamEpisode>,
    private val episodeState: LazyListState,
    private val episodeRequesters: MutableMap<Int, FocusRequester>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The up and down actions receive this same index together with seasons, so items and
        // seasons are expected to match row for row.
        val season = items[index]
        // A row is selected when its number equals selectedSeasonNumber, so a null selection
        // highlights no row; getValue throws if seasonRequesters lacks this season's number, so
        // the map must hold every season before rows compose.
        SeriesSeasonRow(
            season = season,
            selected = season.number == selectedSeasonNumber,
            focusRequester = seasonRequesters.getValue(season.number),
            onSelected = remember(onSeasonSelected, season) { SeasonSelected(onSeasonSelected, season) },
            onUp =
                remember(
                    index,
                    trailerAvailable,
                    trailerRequester,
                    allowFavorite,
                    favoriteRequester,
                    topRequester,
                    scope,
                    seasons,
                    seasonState,
                    seasonRequesters,
                ) {
                    // Keyed on index and on every flag and requester it receives, so the action is
                    // rebuilt when the row's position or the trailer or favorite availability
                    // changes.
                    FocusSeasonOrTop(
                        index = index,
                        trailerAvailable = trailerAvailable,
                        trailerRequester = trailerRequester,
                        allowFavorite = allowFavorite,
                        favoriteRequester = favoriteRequester,
                        topRequester = topRequester,
                        scope = scope,
                        seasons = seasons,
                        seasonState = seasonState,
                        seasonRequesters = seasonRequesters,
                    )
                },
            onDown =
                remember(scope, index, seasons, seasonState, seasonRequesters) {
                    // Also keyed on index, because moving down starts from this row's position in
                    // seasons.
                    LaunchSeasonFocusNext(scope, index, seasons, seasonState, seasonRequesters)
                },
            onLeft = remember(topRequester) { FocusTop(topRequester) },
            onRight =
                remember(scope, episodes, episodeState, episodeRequesters) {
                    // Keyed without index: moving right enters the episode list from whichever
                    // season row has focus.
                    LaunchEpisodeFocus(scope, episodes, episodeState, episodeRequesters)
                },
        )
    }
}
