/*
 * Callable that moves grid focus one row down from a series tile. It works out the tile's row,
 * checks that a next row exists, then launches focusSeries in the given scope with the grid,
 * paging and requester state it holds.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NextPageLoader(
    private val index: Int,
    private val columns: Int,
    private val visibleSeries: List<XtreamSeries>,
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val seriesRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        val currentRow = index / columns
        // Only move down when the next row has at least one item.
        if ((currentRow + 1) * columns < visibleSeries.size) {
            scope.launch {
                // The target is the tile directly below, clamped to the last item. With index 7, 4
                // columns and 10 series, the row is 1 and 8 < 10, so the target is min(11, 9) = 9.
                // With 8 series, 8 < 8 fails and nothing launches.
                focusSeries(
                    visibleSeries,
                    pageSize,
                    gridState,
                    columns,
                    pageStart,
                    seriesRequesters,
                    (index + columns).coerceAtMost(visibleSeries.lastIndex),
                )
            }
        }
    }
}
