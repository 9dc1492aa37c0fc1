/*
 * Implements the callbacks behind a TV series grid, each built with the Compose state it reads and
 * writes. They cover removing a focus-requester registry entry, selecting or opening a series, and
 * D-pad moves to neighbouring cells. Opening a series honours locked categories, resets per-series
 * playback state, then shows cached details or loads them in a coroutine. Every move picks a
 * target index, snaps pageStart to that index's page when paging is on, then launches a scroll and
 * focus request. The scroll index is relative to the page start that was just written.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamSeries

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returned from a DisposableEffect that put a requester into the shared registry; disposing it
 * undoes that registration under the same key.
 */
private class RegisteredSeriesDisposer(
    private val registry: MutableMap<Int, FocusRequester>,
    private val key: Int,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // Only drop the entry if it still belongs to this requester.
        if (registry[key] === requester) registry.remove(key)
    }
}

/**
 * Only records the selection; nothing is opened and no details are loaded.
 */
internal class SelectSeriesAction(
    private val series: XtreamSeries,
    private val selectedSeries: MutableState<XtreamSeries?>,
) : () -> Unit {
    override fun invoke() {
        selectedSeries.value = series
    }
}

internal class OpenSeriesAction(
    private val series: XtreamSeries,
    private val selectedSeries: MutableState<XtreamSeries?>,
    private val selectedCategoryId: MutableState<Int?>,
    private val savedLockedCategoryIds: Set<Int>,
    private val unlockedCategoryId: MutableState<Int?>,
    private val restoreSeriesFocus: MutableState<Boolean>,
    private val openedSeries: MutableState<XtreamSeries?>,
    private val detailsError: MutableState<String?>,
    private val detailsCache: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, XtreamSeriesDetails>,
    private val details: MutableState<XtreamSeriesDetails?>,
    private val playbackSnapshot: MutableState<PlaybackSnapshot?>,
    private val selectedSeasonNumber: MutableState<Int?>,
    private val selectedEpisode: MutableState<XtreamEpisode?>,
    private val restoreEpisodeFocus: MutableState<Boolean>,
    private val detailsLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loadDetails: suspend (XtreamSeries) -> XtreamSeriesDetails?,
) : () -> Unit {
    /**
     * A locked category that is not the unlocked one just selects that category and stops, so no
     * details open. Otherwise the season, episode, playback snapshot and error are cleared first,
     * so nothing carries over from the previously opened series.
     */
    override fun invoke() {
        selectedSeries.value = series
        val categoryId = series.categoryId
        if (savedLockedCategoryIds.contains(categoryId) && unlockedCategoryId.value != categoryId) {
            selectedCategoryId.value = categoryId
            return
        }
        restoreSeriesFocus.value = true
        openedSeries.value = series
        selectedSeasonNumber.value = null
        selectedEpisode.value = null
        playbackSnapshot.value = null
        restoreEpisodeFocus.value = false
        detailsError.value = null
        // Details are cached by series id; a hit is shown at once and no load is launched.
        val cached = detailsCache[series.id]
        details.value = cached
        if (cached != null) {
            detailsLoading.value = false
            return
        }
        detailsLoading.value = true
        scope.launch {
            val loaded = loadDetails(series)
            // If a different series was opened while loading, the result is dropped and the
            // loading flag is left to that newer open. A null result only clears the loading flag.
            if (openedSeries.value == series) {
                if (loaded != null) {
                    detailsCache[series.id] = loaded
                    details.value = loaded
                }
                detailsLoading.value = false
            }
        }
    }
}

internal class MoveToCategoryAction(
    private val seriesIndex: Int,
    private val columns: Int,
    private val visibleCategories: List<XtreamCategory>,
    private val selectedCategoryId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val categoryRequesters: Map<Int?, FocusRequester>,
    private val categoryState: LazyListState,
    private val visibleSeries: List<XtreamSeries>,
    private val pageSize: Int,
    private val pageStart: MutableState<Int>,
    private val gridState: LazyGridState,
    private val seriesRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    /**
     * In the first column, focus goes back to the category list; otherwise it moves one cell left.
     * For example, with columns = 5, index 10 gives 10 % 5 = 0, so it goes to the category; index
     * 7 targets 6.
     */
    override fun invoke() {
        // The first column hands focus back to the selected category.
        if (seriesIndex % columns == 0) {
            val categoryId = selectedCategoryId.value
            // The index is -1 when the selected category is not among the visible ones. The scroll
            // is then skipped, but focus is still requested by id, and the map allows a null id.
            val index = visibleCategories.indexOfFirst { it.categoryId == categoryId }
            scope.launch {
                if (index >= 0) categoryState.scrollToItem(index)
                categoryRequesters[categoryId]?.requestFocus()
            }
        } else {
            val target = seriesIndex - 1
            visibleSeries.getOrNull(target)?.let { series ->
                if (pageSize > 0) {
                    // This rounds down to the page holding the target. With pageSize = 20 and
                    // target 23, pageStart becomes 20 and the grid scrolls to item 3.
                    pageStart.value = (target / pageSize) * pageSize
                }
                scope.launch {
                    gridState.scrollToItem(if (pageSize > 0) target - pageStart.value else target)
                    seriesRequesters[series.id]?.requestFocus()
                }
            }
        }
    }
}

internal class MoveToSeriesAction(
    private val seriesIndex: Int,
    private val columns: Int,
    private val scope: CoroutineScope,
    private val visibleSeries: List<XtreamSeries>,
    private val pageSize: Int,
    private val pageStart: MutableState<Int>,
    private val gridState: LazyGridState,
    private val seriesRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Moves up one row. In the top row the clamp sends focus to item 0: with columns = 5,
        // index 3 targets 0.
        val target = (seriesIndex - columns).coerceAtLeast(0)
        visibleSeries.getOrNull(target)?.let { series ->
            if (pageSize > 0) {
                pageStart.value = (target / pageSize) * pageSize
            }
            scope.launch {
                gridState.scrollToItem(if (pageSize > 0) target - pageStart.value else target)
                seriesRequesters[series.id]?.requestFocus()
            }
        }
    }
}

internal class RecentlyWatchedAction(
    private val seriesIndex: Int,
    private val columns: Int,
    private val recentlyWatchedDelete: FocusRequester,
    private val viewControl: FocusRequester,
    private val scope: CoroutineScope,
    private val selectedCategoryId: MutableState<Int?>,
    private val visibleSeries: List<XtreamSeries>,
    private val pageSize: Int,
    private val pageStart: MutableState<Int>,
    private val gridState: LazyGridState,
    private val seriesRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // In the top row, or with no series, focus goes up to the delete control. If requesting it
        // throws, the view control is used instead.
        if (seriesIndex < columns || visibleSeries.isEmpty()) {
            // The delete control is only attached while recently watched items are shown.
            scope.launch {
                runCatching { recentlyWatchedDelete.requestFocus() }
                    .onFailure { viewControl.requestFocus() }
            }
            return
        }
        // Otherwise focus moves down one row, clamped to the last item. With columns = 5, index 7
        // and 10 series, min(12, 9) gives 9.
        val fallback = (seriesIndex + columns).coerceAtMost(visibleSeries.size - 1)
        visibleSeries.getOrNull(fallback)?.let { series ->
            if (pageSize > 0) pageStart.value = (fallback / pageSize) * pageSize
            scope.launch {
                gridState.scrollToItem(if (pageSize > 0) fallback - pageStart.value else fallback)
                seriesRequesters[series.id]?.requestFocus()
            }
        }
    }
}

internal class ScrollToSeriesAction(
    private val seriesIndex: Int,
    private val columns: Int,
    private val visibleSeries: List<XtreamSeries>,
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val seriesRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Only a first-column cell reacts. It jumps to the first series, which also resets
        // pageStart to 0.
        if (seriesIndex % columns != 0) return
        val targetIndex = 0
        val target = visibleSeries.getOrNull(targetIndex) ?: return
        if (pageSize > 0) pageStart.value = (targetIndex / pageSize) * pageSize
        scope.launch {
            gridState.scrollToItem(if (pageSize > 0) targetIndex - pageStart.value else targetIndex)
            seriesRequesters[target.id]?.requestFocus()
        }
    }
}
