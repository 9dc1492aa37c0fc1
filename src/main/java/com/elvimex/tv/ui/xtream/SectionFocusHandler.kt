/*
 * Moves focus backward from a fixed search-result section, either to an item in the previous
 * section or, from the first section, up to the on-screen keyboard or the query field.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class SectionFocusHandler(
    private val sectionIndex: Int,
    private val queryFocus: FocusRequester,
    private val keyboardVisible: MutableState<Boolean>,
    private val keyboardFocusRequestToken: MutableState<Int>,
    private val sections: List<SearchResultSection>,
    private val focusScope: CoroutineScope,
    private val sectionListState: LazyListState,
    private val liveRowState: LazyListState,
    private val movieRowState: LazyListState,
    private val seriesRowState: LazyListState,
    private val resultFocus: Map<String, FocusRequester>,
) : (Int) -> Unit {
    override fun invoke(itemIndex: Int) {
        // For sectionIndex 2 and itemIndex 4, focus goes to item 4 of section 1.
        when {
            // This check must come before the plain index-0 branch, or a visible keyboard would be
            // skipped and focus would land on the query field instead.
            sectionIndex == 0 && keyboardVisible.value -> focusKeyboard(keyboardVisible, keyboardFocusRequestToken)

            sectionIndex == 0 -> requestSafely(queryFocus)

            else -> globalSearchScreenFocusResult(
                sections,
                focusScope,
                sectionListState,
                liveRowState,
                movieRowState,
                seriesRowState,
                resultFocus,
                sectionIndex - 1,
                itemIndex,
            )
        }
    }
}
