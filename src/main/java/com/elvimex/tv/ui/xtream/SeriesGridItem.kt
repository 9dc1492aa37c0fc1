/*
 * Draws one series cell of a lazy grid as a poster tied to shared selection state. The cell finds
 * its series by index and keeps one focus requester per series id in a map it shares with its key
 * handler. It builds a remembered click action that toggles selection or opens the series, and a
 * key handler that works from the cell's position in seriesIds.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamSeries

internal class SeriesGridItem(
    private val items: List<XtreamSeries>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedItemIds: MutableState<Set<String>>,
    private val onOpenSeriesItem: (XtreamSeries) -> Unit,
    private val itemFocusRequesters: MutableMap<String, FocusRequester>,
    private val railFocusRequesters: Map<MyListType, FocusRequester>,
    private val selectedType: MyListType,
    private val seriesIds: List<String>,
    private val bulkMoveFocusRequester: FocusRequester,
    private val selectItemsFocusRequester: FocusRequester
) {
    /**
     * Takes the grid's item scope and a position in items; an index outside items throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val id = item.id.toString()
        // getOrPut reuses the requester already stored for this id, so focus targets stay stable
        // across recompositions.
        val focusRequester = itemFocusRequesters.getOrPut(id) { FocusRequester() }
        MyListPoster(
            title = item.name,
            imageUrl = item.posterUrl,
            onClick = remember(selectionMode, selectedItemIds, id, onOpenSeriesItem, item) {
                // The action keeps the MutableState objects, so a press reads the selection mode
                // current at that moment.
                SeriesItemClickAction(
                    itemId = id,
                    onOpenSeriesItem = onOpenSeriesItem,
                    item = item,
                    selectionMode = selectionMode,
                    selectedItemIds = selectedItemIds
                )
            },
            focusRequester = focusRequester,
            selectionMode = selectionMode.value,
            selected = selectedItemIds.value.contains(id),
            onKey = remember(selectionMode, railFocusRequesters, selectedType, itemFocusRequesters, index, seriesIds) {
                // Keyed on index and seriesIds, so a moved cell gets a handler with its new
                // position.
                SeriesItemKeyHandler(
                    index = index,
                    seriesIds = seriesIds,
                    railFocusRequesters = railFocusRequesters,
                    selectedType = selectedType,
                    bulkMoveFocusRequester = bulkMoveFocusRequester,
                    selectItemsFocusRequester = selectItemsFocusRequester,
                    selectionMode = selectionMode,
                    itemFocusRequesters = itemFocusRequesters
                )
            }
        )
    }
}
