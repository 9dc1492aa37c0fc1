/*
 * Draws one section of the global search results as a rail: for the section at the given index it
 * picks a row scroll state, builds the focus lookup and the up, down, focus-change and open
 * handlers, and hands them to SearchResultRail. The handlers share the MutableState holders, the
 * focus map and the coroutine scope given to the constructor. A value one of them writes, such as
 * previewItem, is therefore seen by the others. Each handler is wrapped in remember, so it
 * survives recomposition and is rebuilt only when one of its keys changes.
 */
package com.elvimex.tv.ui.xtream

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.library.SharedPreferencesSearchHistoryRepository
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamMovieDetails
import com.elvimex.tv.data.xtream.XtreamMovieDetailsResult
import com.elvimex.tv.data.xtream.XtreamSeriesDetails
import com.elvimex.tv.data.xtream.XtreamSeriesDetailsResult
import com.elvimex.tv.playback.LivePlayerController
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's state and callbacks so the lazy list can call this object once per row. The
 * rail to draw is taken from items, while sections is the list passed to the up and down handlers.
 */
internal class GlobalSearchItemContent(
    private val items: List<SearchResultSection>,
    private val resultFocus: MutableMap<String, FocusRequester>,
    private val keyboardVisible: MutableState<Boolean>,
    private val keyboardFocusRequestToken: MutableState<Int>,
    private val queryFocus: FocusRequester,
    private val sections: List<SearchResultSection>,
    private val focusScope: CoroutineScope,
    private val sectionListState: LazyListState,
    private val liveRowState: LazyListState,
    private val movieRowState: LazyListState,
    private val seriesRowState: LazyListState,
    private val previewItem: MutableState<CatalogSearchItem?>,
    private val livePreviewController: MutableState<LivePlayerController?>,
    private val previewMovieDetails: MutableState<XtreamMovieDetails?>,
    private val previewSeriesDetails: MutableState<XtreamSeriesDetails?>,
    private val previewLoading: MutableState<Boolean>,
    private val previewError: MutableState<String?>,
    private val previewBuffering: MutableState<Boolean>,
    private val resultPreviewEnabled: MutableState<Boolean>,
    private val saveSearchHistory: MutableState<Boolean>,
    private val query: String,
    private val historyRepository: SharedPreferencesSearchHistoryRepository,
    private val searchHistory: MutableState<List<String>>,
    private val onOpen: (SearchDestination, Boolean) -> Unit,
    private val openResultsDirectly: MutableState<Boolean>,
    private val context: Context,
    private val liveStreamUrl: (XtreamChannel) -> String,
    private val loadMovieDetails: suspend (Int) -> XtreamMovieDetailsResult,
    private val loadSeriesDetails: suspend (Int) -> XtreamSeriesDetailsResult,
) {
    // Called per row of the section list; index must be a valid position in items, or the lookup
    // throws IndexOutOfBoundsException.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val section = items[index]
        // rowStateFor gets the section together with all three row states to choose from.
        val rowState = rowStateFor(
            section = section,
            liveRowState = liveRowState,
            movieRowState = movieRowState,
            seriesRowState = seriesRowState,
        )
        // Keyed only on the map instance, so the same lookup object lasts across recompositions
        // while the requesters inside the map are added lazily.
        val focusRequesterFor = remember(resultFocus) {
            SearchResultRailFocusRequesterLookup(
                resultFocus = resultFocus,
            )
        }
        // index is a key, so each rail position keeps its own up handler, and a section that moves
        // to a new index gets a handler built with the new position. This matters because index 0
        // behaves differently when going up.
        val onUp = remember(index, queryFocus, keyboardVisible, keyboardFocusRequestToken, sections, focusScope, sectionListState, liveRowState, movieRowState, seriesRowState, resultFocus) {
            SearchResultRailUpAction(
                index = index,
                queryFocus = queryFocus,
                keyboardVisible = keyboardVisible,
                keyboardFocusRequestToken = keyboardFocusRequestToken,
                sections = sections,
                focusScope = focusScope,
                sectionListState = sectionListState,
                liveRowState = liveRowState,
                movieRowState = movieRowState,
                seriesRowState = seriesRowState,
                resultFocus = resultFocus,
            )
        }
        // Same keys as onUp except the keyboard and query-field inputs, which the down direction
        // does not take.
        val onDown = remember(sections, focusScope, sectionListState, liveRowState, movieRowState, seriesRowState, resultFocus, index) {
            SearchResultRailDownAction(
                index = index,
                sections = sections,
                focusScope = focusScope,
                sectionListState = sectionListState,
                liveRowState = liveRowState,
                movieRowState = movieRowState,
                seriesRowState = seriesRowState,
                resultFocus = resultFocus,
            )
        }
        // Built only from the preview state holders; the instance is kept while those holder
        // objects stay the same, even as their values change.
        val onFocusChanged = remember(previewItem, livePreviewController, previewMovieDetails, previewSeriesDetails, previewLoading, previewError, previewBuffering) {
            PreviewStopHandler(
                previewItem = previewItem,
                livePreviewController = livePreviewController,
                previewMovieDetails = previewMovieDetails,
                previewSeriesDetails = previewSeriesDetails,
                previewLoading = previewLoading,
                previewError = previewError,
                previewBuffering = previewBuffering,
            )
        }
        // query is a plain String among the keys, so a new query builds a new handler and never
        // leaves one holding text from an earlier search. Most other keys are state holders,
        // compared by identity rather than value.
        val onOpenItem = remember(resultPreviewEnabled, keyboardVisible, previewItem, onOpen, query, saveSearchHistory, historyRepository, searchHistory, openResultsDirectly, context, liveStreamUrl, focusScope, livePreviewController, previewMovieDetails, previewSeriesDetails, previewLoading, previewError, previewBuffering, loadMovieDetails, loadSeriesDetails) {
            SelectResultHandler(
                resultPreviewEnabled = resultPreviewEnabled,
                keyboardVisible = keyboardVisible,
                previewItem = previewItem,
                onOpen = onOpen,
                query = query,
                saveSearchHistory = saveSearchHistory,
                historyRepository = historyRepository,
                searchHistory = searchHistory,
                openResultsDirectly = openResultsDirectly,
                context = context,
                liveStreamUrl = liveStreamUrl,
                focusScope = focusScope,
                livePreviewController = livePreviewController,
                previewMovieDetails = previewMovieDetails,
                previewSeriesDetails = previewSeriesDetails,
                previewLoading = previewLoading,
                previewError = previewError,
                previewBuffering = previewBuffering,
                loadMovieDetails = loadMovieDetails,
                loadSeriesDetails = loadSeriesDetails,
            )
        }
        // The last argument reads two state values during composition, so changing either
        // recomposes this rail. It is true only when the keyboard is visible and result preview is
        // enabled; for example, keyboard shown with preview off gives false.
        SearchResultRail(
            section,
            rowState,
            focusRequesterFor,
            onUp = onUp,
            onDown = onDown,
            onFocusChanged = onFocusChanged,
            onOpen = onOpenItem,
            keyboardVisible.value && resultPreviewEnabled.value,
        )
    }
}
