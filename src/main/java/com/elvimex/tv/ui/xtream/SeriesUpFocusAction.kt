/*
 * Handles an up key press on a series grid tile. A tile in the top row, with index below columns,
 * focuses recentlyWatchedDelete when the selected category id matches a fixed string and
 * viewControl otherwise. Any other tile moves to the tile one row above through focusSeries,
 * launched on scope.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesUpFocusAction(
    private val index: Int,
    private val columns: Int,
    private val recentlyWatchedDelete: FocusRequester,
    private val viewControl: FocusRequester,
    private val scope: CoroutineScope,
    private val selectedCategoryId: MutableState<String?>,
    private val visibleSeries: List<XtreamSeries>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val seriesRequesters: Map<Int, FocusRequester>
) : () -> Unit {
    override fun invoke() {
        if (index < columns && selectedCategoryId.value == "__series_recent__") {
            recentlyWatchedDelete.tryRequestFocus()
        } else if (index < columns) {
            viewControl.tryRequestFocus()
        } else {
            // With 4 columns, index 9 moves to 5, the same column one row up; top-row tiles never
            // get here, so the target is never negative.
            scope.launch { focusSeries(visibleSeries, pageSize, gridState, columns, pageStart, seriesRequesters, index - columns) }
        }
    }
}
