/*
 * Renders one episode row of a series' episode list inside a lazy list. It takes the episode at
 * index from items, reads that episode's playback record from the snapshot, and builds the focus,
 * play and arrow-key handlers before passing everything to SeriesEpisodeRow. Each handler is a
 * small callable object kept with remember, so it is rebuilt only when one of its keys changes. Up
 * and down navigation work on the episodes list and episodeState, while left uses seasonRequesters
 * with selectedSeasonNumber.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.library.EpisodePlaybackSnapshot
import com.elvimex.tv.data.xtream.XtreamEpisode
import com.elvimex.tv.data.xtream.XtreamSeries

import kotlinx.coroutines.CoroutineScope

internal class SeriesDetailsItemsIndexedContent(
    private val items: List<XtreamEpisode>,
    private val playbackSnapshot: EpisodePlaybackSnapshot,
    private val series: XtreamSeries,
    private val episodeRequesters: Map<Int, FocusRequester>,
    private val onEpisodeFocused: (XtreamEpisode) -> Unit,
    private val onPlayEpisode: (XtreamEpisode) -> Unit,
    private val topRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val episodes: List<XtreamEpisode>,
    private val episodeState: LazyListState,
    private val seasonRequesters: Map<Int, FocusRequester>,
    private val selectedSeasonNumber: Int?
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val episode = items[index]
        val record = playbackSnapshot.record(series.id, episode.id)
        // getValue throws when the id is missing, so episodeRequesters must hold an entry for
        // every episode id in items.
        val requester = episodeRequesters.getValue(episode.id)
        val onFocused = remember(onEpisodeFocused, episode) { EpisodeFocused(onEpisodeFocused, episode) }
        val onPlay = remember(onPlayEpisode, episode) { PlayEpisodeAction(onPlayEpisode, episode) }
        // index is one of the remember keys, so if rows shift, the up action is rebuilt with the
        // new position instead of keeping a stale one.
        val onUp = remember(index, topRequester, scope, episodes, episodeState, episodeRequesters) {
            FocusPreviousEpisodeAction(index, topRequester, scope, episodes, episodeState, episodeRequesters)
        }
        val onDown = remember(scope, episodes, episodeState, episodeRequesters, index) {
            FocusNextEpisodeAction(scope, index, episodes, episodeState, episodeRequesters)
        }
        // This action does not depend on the episode, so it is rebuilt only when the season
        // requesters or the selected season change.
        val onLeft = remember(seasonRequesters, selectedSeasonNumber) {
            SelectedSeasonFocusAction(seasonRequesters, selectedSeasonNumber)
        }
        SeriesEpisodeRow(
            episode = episode,
            record = record,
            requester = requester,
            onFocused = onFocused,
            onPlay = onPlay,
            onUp = onUp,
            onDown = onDown,
            onLeft = onLeft
        )
    }
}
