/*
 * Moves grid focus back to the selected series, or to the first series when none matches. Invoking
 * it first checks the category lock and the list synchronously. It then launches a coroutine in
 * scope that waits one frame and calls focusSeries with the computed index.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamSeries

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesFocusRestoreAction(
    private val savedLockedCategoryIds: Set<String>,
    private val visibleSeries: List<XtreamSeries>,
    private val scope: CoroutineScope,
    private val selectedCategoryId: MutableState<String?>,
    private val unlockedCategoryId: MutableState<String?>,
    private val selectedSeries: MutableState<XtreamSeries?>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val columns: Int,
    private val pageStart: MutableState<Int>,
    private val seriesRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // A category listed in savedLockedCategoryIds is skipped unless it is also the current
        // unlocked one, so focus stays unchanged.
        if (selectedCategoryId.value in savedLockedCategoryIds &&
            unlockedCategoryId.value != selectedCategoryId.value
        ) {
            return
        }

        // With no series there is no index to focus, so nothing is launched.
        if (visibleSeries.isEmpty()) return

        // indexOfFirst yields -1 when no visible series has the selected id.
        val selectedSeriesIndex = visibleSeries.indexOfFirst { it.id == selectedSeries.value?.id }
        // A miss of -1 becomes 0, so focus falls back to the first series. A match at 7 stays 7.
        val targetIndex = selectedSeriesIndex.coerceAtLeast(0)
        // targetIndex is computed before launch, so a selection change during the frame wait does
        // not alter the target.
        scope.launch {
            // Wait for the next frame before moving focus.
            withFrameNanos(EmptyFrameCallback)
            focusSeries(
                visibleSeries = visibleSeries,
                pageSize = pageSize,
                gridState = gridState,
                columns = columns,
                pageStart = pageStart,
                seriesRequesters = seriesRequesters,
                targetIndex = targetIndex,
            )
        }
    }
}
