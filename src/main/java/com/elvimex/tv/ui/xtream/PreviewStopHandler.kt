/*
 * Stops the running search preview when focus leaves the item being previewed, handing every
 * preview state holder to globalSearchScreenStopPreview so they are reset together.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamMovieDetails
import com.elvimex.tv.data.xtream.XtreamSeriesDetails
import com.elvimex.tv.playback.LivePlayerController

internal class PreviewStopHandler(
    private val previewItem: MutableState<CatalogSearchItem?>,
    private val livePreviewController: MutableState<LivePlayerController?>,
    private val previewMovieDetails: MutableState<XtreamMovieDetails?>,
    private val previewSeriesDetails: MutableState<XtreamSeriesDetails?>,
    private val previewLoading: MutableState<Boolean>,
    private val previewError: MutableState<String?>,
    private val previewBuffering: MutableState<Boolean>,
) : (CatalogSearchItem, Boolean) -> Unit {
    override fun invoke(item: CatalogSearchItem, focused: Boolean) {
        // Both conditions are needed: gaining focus never stops anything, and losing focus on an
        // item whose search key differs from the previewed one leaves that preview playing.
        if (!focused && previewItem.value?.let { searchKey(it) } == searchKey(item)) {
            globalSearchScreenStopPreview(
                livePreviewController,
                previewItem,
                previewMovieDetails,
                previewSeriesDetails,
                previewLoading,
                previewError,
                previewBuffering,
            )
        }
    }
}
