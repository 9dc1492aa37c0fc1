/*
 * Handles a click that marks a series as selected and then opens it. The object captures one
 * series together with the screen's shared Compose state holders, the details cache, a coroutine
 * scope and the details loader. When invoked, it writes the selection first and then forwards
 * every captured value to openSeries.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.elvimex.tv.data.library.EpisodePlaybackSnapshot
import com.elvimex.tv.data.xtream.XtreamEpisode
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.data.xtream.XtreamSeriesDetails
import com.elvimex.tv.data.xtream.XtreamSeriesDetailsResult

import kotlinx.coroutines.CoroutineScope

/**
 * As a class implementing () -> Unit, an instance can be passed wherever a no-argument callback is
 * expected. Each field except series is passed to openSeries unchanged, so the caller decides
 * which state holders that call works on.
 */
internal class OpenSeriesAction(
    private val series: XtreamSeries,
    private val selectedSeries: MutableState<XtreamSeries?>,
    private val savedLockedCategoryIds: Set<String>,
    private val detailsCache: SnapshotStateMap<Int, XtreamSeriesDetails>,
    private val scope: CoroutineScope,
    private val selectedCategoryId: MutableState<String?>,
    private val unlockedCategoryId: MutableState<String?>,
    private val restoreSeriesFocus: MutableState<Boolean>,
    private val openedSeries: MutableState<XtreamSeries?>,
    private val detailsError: MutableState<String?>,
    private val details: MutableState<XtreamSeriesDetails?>,
    private val playbackSnapshot: MutableState<EpisodePlaybackSnapshot?>,
    private val selectedSeasonNumber: MutableState<Int?>,
    private val selectedEpisode: MutableState<XtreamEpisode?>,
    private val restoreEpisodeFocus: MutableState<Boolean>,
    private val detailsLoading: MutableState<Boolean>,
    private val loadDetails: suspend (Int) -> XtreamSeriesDetailsResult,
) : () -> Unit {
    /**
     * Runs synchronously. Any loading inside openSeries can use only the scope and loadDetails
     * passed here.
     */
    override fun invoke() {
        // Assigned before openSeries is called, so any code reading selectedSeries during that
        // call already sees this series.
        selectedSeries.value = series
        // The same series instance that was just stored as selected is also the one passed to
        // openSeries.
        openSeries(
            savedLockedCategoryIds = savedLockedCategoryIds,
            detailsCache = detailsCache,
            scope = scope,
            selectedCategoryId = selectedCategoryId,
            unlockedCategoryId = unlockedCategoryId,
            restoreSeriesFocus = restoreSeriesFocus,
            openedSeries = openedSeries,
            detailsError = detailsError,
            details = details,
            playbackSnapshot = playbackSnapshot,
            selectedSeasonNumber = selectedSeasonNumber,
            selectedEpisode = selectedEpisode,
            restoreEpisodeFocus = restoreEpisodeFocus,
            detailsLoading = detailsLoading,
            loadDetails = loadDetails,
            series = series,
        )
    }
}
