/*
 * Gives focus to an item in the search-result section just after a fixed one, by handing an item
 * index, the shared section and row list states and the focus map to
 * globalSearchScreenFocusResult.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class NextSectionFocusHandler(
    private val sectionIndex: Int,
    private val sections: List<SearchResultSection>,
    private val focusScope: CoroutineScope,
    private val sectionListState: LazyListState,
    private val liveRowState: LazyListState,
    private val movieRowState: LazyListState,
    private val seriesRowState: LazyListState,
    private val resultFocus: Map<String, FocusRequester>,
) : (Int) -> Unit {
    override fun invoke(itemIndex: Int) {
        // The target section is sectionIndex + 1, so a handler built for section 1 focuses item
        // itemIndex in section 2.
        globalSearchScreenFocusResult(
            sections,
            focusScope,
            sectionListState,
            liveRowState,
            movieRowState,
            seriesRowState,
            resultFocus,
            sectionIndex + 1,
            itemIndex,
        )
    }
}
