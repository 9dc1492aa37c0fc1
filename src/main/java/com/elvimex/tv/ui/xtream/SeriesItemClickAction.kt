/*
 * Handles a press on a series cell: in selection mode it toggles the id in the selected set,
 * otherwise it opens the series.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamSeries

internal class SeriesItemClickAction(
    private val itemId: String,
    private val onOpenSeriesItem: (XtreamSeries) -> Unit,
    private val item: XtreamSeries,
    private val selectionMode: MutableState<Boolean>,
    private val selectedItemIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selectionMode.value) {
            // A new set is assigned each time: {"2"} becomes {} on pressing "2" and {"2", "6"} on
            // pressing "6".
            selectedItemIds.value =
                if (selectedItemIds.value.contains(itemId)) selectedItemIds.value - itemId
                else selectedItemIds.value + itemId
        } else {
            onOpenSeriesItem(item)
        }
    }
}
