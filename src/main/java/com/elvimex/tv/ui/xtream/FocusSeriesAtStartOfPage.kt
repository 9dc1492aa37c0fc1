/*
 * Moves focus to the first series by calling focusSeries with target index 0, so it picks the same
 * target as focusSeriesAtStartOfGrid.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamSeries

internal suspend fun focusSeriesAtStartOfPage(
    visibleSeries: List<XtreamSeries>,
    pageSize: Int,
    gridState: LazyGridState,
    columns: Int,
    pageStart: MutableState<Int>,
    seriesRequesters: Map<Int, FocusRequester>,
) {
    // Index 0 is a position in visibleSeries, not an offset from the current pageStart value.
    focusSeries(
        visibleSeries = visibleSeries,
        pageSize = pageSize,
        gridState = gridState,
        columns = columns,
        pageStart = pageStart,
        seriesRequesters = seriesRequesters,
        targetIndex = 0,
    )
}
