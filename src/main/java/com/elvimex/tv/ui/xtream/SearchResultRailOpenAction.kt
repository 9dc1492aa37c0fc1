/*
 * Decides what a confirm press on a search result does. It either opens the item at once through
 * openSearchResult, or it runs a two-step preview flow. In that flow the first press stores the
 * item in previewItem, and the next press calls closePreview and opens the stored item. All state
 * lives in the MutableState holders passed in, so the preview stored by one press is what the next
 * press finds.
 */
package com.elvimex.tv.ui.xtream

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.library.SharedPreferencesSearchHistoryRepository
import kotlinx.coroutines.CoroutineScope

internal class SearchResultRailOpenAction(
    private val resultPreviewEnabled: MutableState<Boolean>,
    private val keyboardVisible: MutableState<Boolean>,
    private val previewItem: MutableState<CatalogSearchItem?>,
    private val onOpen: (CatalogSearchItem, Boolean) -> Unit,
    private val query: String,
    private val saveSearchHistory: MutableState<Boolean>,
    private val historyRepository: SharedPreferencesSearchHistoryRepository,
    private val searchHistory: MutableState<List<String>>,
    private val openResultsDirectly: MutableState<Boolean>,
    private val context: Context,
    private val liveStreamUrl: (XtreamStream) -> String?,
    private val focusScope: CoroutineScope,
    private val livePreviewController: MutableState<VlcMediaController?>,
    private val previewMovieDetails: MutableState<XtreamMovieDetails?>,
    private val previewSeriesDetails: MutableState<XtreamSeriesDetails?>,
    private val previewLoading: MutableState<Boolean>,
    private val previewError: MutableState<String?>,
    private val previewBuffering: MutableState<Boolean>,
    private val loadMovieDetails: (Int, XtreamContentType) -> Unit,
    private val loadSeriesDetails: (Int, XtreamContentType) -> Unit,
) : ((CatalogSearchItem) -> Unit) {
    override fun invoke(item: CatalogSearchItem) {
        // Direct opening happens only when preview is off and the keyboard is hidden. With the
        // keyboard visible, even with preview off, the press takes the preview path below.
        if (!resultPreviewEnabled.value && !keyboardVisible.value) {
            keyboardVisible.value = false
            openSearchResult(
                item = item,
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
            return
        }
        // Captured before closePreview runs, since closePreview receives previewItem; the item
        // opened afterwards then does not depend on what closePreview does to the holder.
        val preview = previewItem.value
        if (preview == null) {
            // First press with nothing previewed: item A becomes the preview and nothing is
            // opened.
            previewItem.value = item
            return
        }
        keyboardVisible.value = false
        closePreview(
            previewItem = previewItem,
            livePreviewController = livePreviewController,
            previewMovieDetails = previewMovieDetails,
            previewSeriesDetails = previewSeriesDetails,
            previewLoading = previewLoading,
            previewError = previewError,
            previewBuffering = previewBuffering,
        )
        // Opens the stored preview, not the item argument: pressing A and then B opens A. This
        // path always passes true as the second argument.
        onOpen(preview, true)
    }
}
