/*
 * Handles a down press on a search result rail by calling focusAdjacentRail with this rail's
 * section index, direction 1, the shared list states and the focus map. The index is fixed when
 * the object is built, and the item index the rail passes in is not forwarded.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class SearchResultRailDownAction(
    private val index: Int,
    private val sections: List<SearchResultSection>,
    private val focusScope: CoroutineScope,
    private val sectionListState: LazyListState,
    private val liveRowState: LazyListState,
    private val movieRowState: LazyListState,
    private val seriesRowState: LazyListState,
    private val resultFocus: MutableMap<String, FocusRequester>,
) : ((Int) -> Unit) {
    override fun invoke(itemIndex: Int) {
        focusAdjacentRail(
            sectionIndex = index,
            direction = 1,
            sections = sections,
            focusScope = focusScope,
            sectionListState = sectionListState,
            liveRowState = liveRowState,
            movieRowState = movieRowState,
            seriesRowState = seriesRowState,
            resultFocus = resultFocus,
        )
    }
}
