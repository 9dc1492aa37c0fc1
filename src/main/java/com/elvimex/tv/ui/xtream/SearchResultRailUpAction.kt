/*
 * Handles an up press on a search result rail. The first rail with the keyboard shown sends focus
 * to the query field, and every other case asks focusAdjacentRail for the previous rail with
 * direction -1.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchResultRailUpAction(
    private val index: Int,
    private val queryFocus: FocusRequester,
    private val keyboardVisible: MutableState<Boolean>,
    private val keyboardFocusRequestToken: MutableState<Int>,
    private val sections: List<SearchResultSection>,
    private val focusScope: CoroutineScope,
    private val sectionListState: LazyListState,
    private val liveRowState: LazyListState,
    private val movieRowState: LazyListState,
    private val seriesRowState: LazyListState,
    private val resultFocus: MutableMap<String, FocusRequester>,
) : ((Int) -> Unit) {
    override fun invoke(itemIndex: Int) {
        // The first rail hands focus back to the search field while the keyboard is shown.
        if (index == 0 && keyboardVisible.value) {
            // Incremented before the focus request, so every such press yields a value different
            // from the one before it.
            keyboardFocusRequestToken.value += 1
            // The focus request runs as a coroutine in focusScope rather than inside this call,
            // and the return below stops the rail move from also happening.
            focusScope.launch { queryFocus.requestFocus() }
            return
        }
        // Also reached for rail 0 when the keyboard is hidden. itemIndex is not passed on, so the
        // position in the target rail comes from the row states and the focus map given here.
        focusAdjacentRail(
            sectionIndex = index,
            direction = -1,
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
