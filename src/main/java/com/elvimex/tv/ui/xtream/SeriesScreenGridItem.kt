/*
 * Builds one cell of the series catalog grid. It maps the grid's page-relative position to a
 * series and to that series' absolute index in visibleSeries. From screen-wide state it derives
 * the favorite flag, the new flag and the row height. It then creates remembered select, open and
 * four directional focus actions and passes them to SeriesPosterCard. The class only holds
 * references to MutableStates, maps and requesters owned by the screen. It passes these to the
 * actions, so everything those actions change is shared with every other cell and with the rest of
 * the screen.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.elvimex.tv.data.library.EpisodePlaybackSnapshot
import com.elvimex.tv.data.library.LibraryPreferencesSnapshot
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamEpisode
import com.elvimex.tv.data.xtream.XtreamSeries
import com.elvimex.tv.data.xtream.XtreamSeriesDetails
import com.elvimex.tv.data.xtream.XtreamSeriesDetailsResult

import kotlinx.coroutines.CoroutineScope

/**
 * Builds one catalog cell for the item at pageIndex: per-cell flags, a row height, and
 * remembered actions passed to SeriesPosterCard.
 */
internal class SeriesScreenGridItem(
    private val items: List<XtreamSeries>,
    private val pageSize: Int,
    private val seriesRequesters: MutableMap<Int, FocusRequester>,
    private val newSeriesIds: Set<Int>,
    private val catalogHeight: Float,
    private val compactPosterHeight: androidx.compose.ui.unit.Dp,
    private val selectedSeries: MutableState<XtreamSeries?>,
    private val selectedCategoryId: MutableState<String?>,
    private val savedLockedCategoryIds: Set<String>,
    private val unlockedCategoryId: MutableState<String?>,
    private val openedSeries: MutableState<XtreamSeries?>,
    private val detailsCache: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, XtreamSeriesDetails>,
    private val details: MutableState<XtreamSeriesDetails?>,
    private val playbackSnapshot: MutableState<EpisodePlaybackSnapshot?>,
    private val restoreEpisodeFocus: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loadDetails: suspend (Int) -> XtreamSeriesDetailsResult,
    private val columns: Int,
    private val visibleCategories: List<XtreamCategory>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val categoryState: LazyListState,
    private val visibleSeries: List<XtreamSeries>,
    private val pageStart: MutableState<Int>,
    private val gridState: LazyGridState,
    private val librarySnapshot: MutableState<LibraryPreferencesSnapshot>,
    private val viewMode: MutableState<CatalogView>,
    private val restoreSeriesFocus: MutableState<Boolean>,
    private val detailsError: MutableState<String?>,
    private val selectedSeasonNumber: MutableState<Int?>,
    private val selectedEpisode: MutableState<XtreamEpisode?>,
    private val detailsLoading: MutableState<Boolean>,
    private val recentlyWatchedDelete: FocusRequester,
    private val viewControl: FocusRequester,
) {
    // Being an operator, an instance is called like a function from the grid's item content.
    // Reading librarySnapshot, viewMode and pageStart through .value here makes the cell recompose
    // when any of them changes.
    @Composable
    operator fun invoke(gridScope: LazyGridItemScope, pageIndex: Int) {
        // items is indexed with the page-relative index, while the actions get seriesIndex; an
        // index past the end of items throws.
        val series = items[pageIndex]
        // Position within visibleSeries, offset by the current page when paging is on.
        val seriesIndex = pageIndex + if (pageSize > 0) pageStart.value else 0
        // Keyed by series id, so the navigation actions below can find this card's requester from
        // visibleSeries.
        val focusRequester = registeredFocusRequester(seriesRequesters, series.id)
        // Favorite ids are held as strings, so the numeric id is converted before the lookup.
        val isFavorite = librarySnapshot.value.favoriteIds.contains(series.id.toString())
        // Unlike favorites, new ids are matched on the numeric id directly.
        val isNew = newSeriesIds.contains(series.id)
        // Every view mode other than LIST gets the compact poster height.
        val listView = viewMode.value == CatalogView.LIST
        // With catalogHeight 632, list rows are (600 / 5 − 6) = 114 dp. With catalogHeight 40 the
        // result is −4.4, so the floor of 1 dp applies.
        val rowHeight = if (listView) {
            ((catalogHeight - 32f) / 5f - 6f).coerceAtLeast(1f).dp
        } else {
            compactPosterHeight
        }
        // Remembered so the card gets the same action instance across recompositions until one of
        // the keys changes.
        val onSelect = remember(selectedSeries, series) {
            // Only a change of series or of the selection state holder creates a new action.
            SelectSeriesAction(series, selectedSeries)
        }
        // Keys are compared by equality, so a different series object, cache map or loader lambda
        // yields a fresh OpenSeriesAction. The remaining states it receives are fixed for this
        // instance.
        val onOpen = remember(
            selectedSeries,
            series,
            selectedCategoryId,
            savedLockedCategoryIds,
            unlockedCategoryId,
            openedSeries,
            detailsCache,
            details,
            playbackSnapshot,
            restoreEpisodeFocus,
            scope,
            loadDetails,
        ) {
            // The action receives the shared details, loading, error, season and episode states
            // and the id-keyed detailsCache. It also gets loadDetails, a suspend function,
            // together with the scope it can be launched in.
            OpenSeriesAction(
                series,
                selectedSeries,
                savedLockedCategoryIds,
                detailsCache,
                scope,
                selectedCategoryId,
                unlockedCategoryId,
                restoreSeriesFocus,
                openedSeries,
                detailsError,
                details,
                playbackSnapshot,
                selectedSeasonNumber,
                selectedEpisode,
                restoreEpisodeFocus,
                detailsLoading,
                loadDetails,
            )
        }
        // Uses the index into visibleSeries, so with paging this is true only on the first row of
        // the whole list, not of each page.
        val isFirstRow = seriesIndex < columns
        // Of the four directional actions, only this one is given the category requesters and the
        // category list state.
        val moveLeft = remember(
            seriesIndex,
            columns,
            visibleCategories,
            selectedCategoryId,
            scope,
            categoryRequesters,
            categoryState,
            visibleSeries,
            pageSize,
            pageStart,
            gridState,
            seriesRequesters,
        ) {
            // The constructor order differs from the key list above (scope before
            // selectedCategoryId, gridState before pageStart). Arguments must follow the
            // SeriesLeftFocusAction parameter order, not the key order.
            SeriesLeftFocusAction(
                seriesIndex,
                columns,
                visibleCategories,
                scope,
                selectedCategoryId,
                categoryRequesters,
                categoryState,
                visibleSeries,
                pageSize,
                gridState,
                pageStart,
                seriesRequesters,
            )
        }
        // Like the other navigation actions, this is rebuilt when pageStart or the grid state
        // changes, because it computes page-relative scroll targets.
        val moveRight = remember(seriesIndex, columns, scope, visibleSeries, pageSize, pageStart, gridState, seriesRequesters) {
            // Unlike the left and up actions, this one gets neither category nor selected-category
            // state, only the series list and paging state.
            SeriesRightFocusAction(
                seriesIndex,
                columns,
                scope,
                visibleSeries,
                pageSize,
                gridState,
                pageStart,
                seriesRequesters,
            )
        }
        // recentlyWatchedDelete and viewControl are passed in but are not keys. Both are
        // constructor values of this class, so they stay the same for its lifetime.
        val moveUp = remember(
            seriesIndex,
            columns,
            selectedCategoryId,
            scope,
            visibleSeries,
            pageSize,
            pageStart,
            gridState,
            seriesRequesters,
        ) {
            // The two extra requesters are given positionally ahead of scope, so their order must
            // match SeriesUpFocusAction.
            SeriesUpFocusAction(
                seriesIndex,
                columns,
                recentlyWatchedDelete,
                viewControl,
                scope,
                selectedCategoryId,
                visibleSeries,
                pageSize,
                gridState,
                pageStart,
                seriesRequesters,
            )
        }
        // Moving down is handled by NextPageLoader, which receives the same paging inputs as the
        // other navigation actions.
        val moveDown = remember(seriesIndex, columns, scope, visibleSeries, pageSize, pageStart, gridState, seriesRequesters) {
            // With pageSize 0, seriesIndex equals pageIndex, so this loader gets the same index as
            // the grid position.
            NextPageLoader(
                seriesIndex,
                columns,
                visibleSeries,
                scope,
                pageSize,
                gridState,
                pageStart,
                seriesRequesters,
            )
        }
        // Argument order must match the SeriesPosterCard parameters; most are positional values of
        // the same type.
        SeriesPosterCard(
            series,
            isFavorite,
            isNew,
            focusRequester,
            listView,
            rowHeight,
            onSelect,
            onOpen,
            isFirstRow,
            moveLeft,
            moveRight,
            moveUp,
            moveDown,
        )
    }
}
