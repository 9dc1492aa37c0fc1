/*
 * Handles a left key press on the series grid tile at index, for use wherever a () -> Unit is
 * expected. Tiles in the first column send focus to the category list, and other tiles send it to
 * the tile on their left through focusSeries. Both moves run in a coroutine launched on scope, so
 * invoke returns at once.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamCategory
import com.elvimex.tv.data.xtream.XtreamSeries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

internal class SeriesLeftFocusAction(
    private val index: Int,
    private val columns: Int,
    private val visibleCategories: List<XtreamCategory>,
    private val scope: CoroutineScope,
    private val selectedCategoryId: MutableState<String?>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val categoryState: LazyListState,
    private val visibleSeries: List<XtreamSeries>,
    private val pageSize: Int,
    private val gridState: LazyGridState,
    private val pageStart: MutableState<Int>,
    private val seriesRequesters: Map<Int, FocusRequester>
) : () -> Unit {
    override fun invoke() {
        // With 4 columns, index 8 gives 8 % 4 == 0 and counts as first column, while index 9 moves
        // to 8.
        if (index % columns == 0) {
            // Leaving the first column moves focus back to the selected category (or the first one).
            val categoryIndex = visibleCategories.indexOfFirst { it.id == selectedCategoryId.value }
            // indexOfFirst gives -1 when no category matches, including a null selection, and
            // coerceAtLeast(0) turns that into 0.
            scope.launch { focusCategory(visibleCategories, categoryRequesters, categoryState, categoryIndex.coerceAtLeast(0)) }
        } else {
            scope.launch { focusSeries(visibleSeries, pageSize, gridState, columns, pageStart, seriesRequesters, index - 1) }
        }
    }
}
