/*
 * Handles a right key press on a series grid tile by launching focusSeries on scope for the next
 * index, but only when the tile is not in the last column.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesRightFocusAction(
    private val index: Int,
    private val columns: Int,
    private val scope: CoroutineScope,
    private val visibleSeries: List<XtreamSeries>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val seriesRequesters: Map<Int, FocusRequester>
) : () -> Unit {
    override fun invoke() {
        // The last column keeps focus where it is.
        if (index % columns < columns - 1) {
            scope.launch { focusSeries(visibleSeries, pageSize, gridState, columns, pageStart, seriesRequesters, index + 1) }
        }
    }
}
