/*
 * Turns a chosen search item into a call to globalSearchScreenSelectResult, supplying the preview,
 * keyboard and history state, the open callback, stream URL builder, coroutine scope and detail
 * loaders captured when it was built. The handler keeps no state of its own, and each call
 * forwards the same captured objects with the selected item last.
 */
package com.elvimex.tv.ui.xtream

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.library.SharedPreferencesSearchHistoryRepository
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamMovieDetails
import com.elvimex.tv.data.xtream.XtreamMovieDetailsResult
import com.elvimex.tv.data.xtream.XtreamSeriesDetails
import com.elvimex.tv.data.xtream.XtreamSeriesDetailsResult
import com.elvimex.tv.playback.LivePlayerController
import kotlinx.coroutines.CoroutineScope

/**
 * MutableState fields are read through their holders, so later changes are seen on the next call,
 * while query is a plain String fixed at construction, so a new query needs a new handler.
 */
internal class SelectResultHandler(
    private val resultPreviewEnabled: MutableState<Boolean>,
    private val keyboardVisible: MutableState<Boolean>,
    private val previewItem: MutableState<CatalogSearchItem?>,
    private val onOpen: (SearchDestination, Boolean) -> Unit,
    private val query: String,
    private val saveSearchHistory: MutableState<Boolean>,
    private val historyRepository: SharedPreferencesSearchHistoryRepository,
    private val searchHistory: MutableState<List<String>>,
    private val openResultsDirectly: MutableState<Boolean>,
    private val context: Context,
    private val liveStreamUrl: (XtreamChannel) -> String,
    private val focusScope: CoroutineScope,
    private val livePreviewController: MutableState<LivePlayerController?>,
    private val previewMovieDetails: MutableState<XtreamMovieDetails?>,
    private val previewSeriesDetails: MutableState<XtreamSeriesDetails?>,
    private val previewLoading: MutableState<Boolean>,
    private val previewError: MutableState<String?>,
    private val previewBuffering: MutableState<Boolean>,
    private val loadMovieDetails: suspend (Int) -> XtreamMovieDetailsResult,
    private val loadSeriesDetails: suspend (Int) -> XtreamSeriesDetailsResult,
) : (CatalogSearchItem) -> Unit {
    override fun invoke(item: CatalogSearchItem) {
        // Arguments are matched by position, not by name, and several neighbours share a type,
        // such as the MutableState<Boolean> flags, so a swapped pair would still compile.
        globalSearchScreenSelectResult(
            resultPreviewEnabled,
            keyboardVisible,
            previewItem,
            onOpen,
            query,
            saveSearchHistory,
            historyRepository,
            searchHistory,
            openResultsDirectly,
            context,
            liveStreamUrl,
            focusScope,
            livePreviewController,
            previewMovieDetails,
            previewSeriesDetails,
            previewLoading,
            previewError,
            previewBuffering,
            loadMovieDetails,
            loadSeriesDetails,
            item,
        )
    }
}
