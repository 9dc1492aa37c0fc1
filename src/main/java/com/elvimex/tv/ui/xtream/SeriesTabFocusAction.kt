/*
 * Requests focus on the series tab only while no category edit mode is set.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class SeriesTabFocusAction(
    private val seriesTab: FocusRequester,
    private val categoryEditMode: MutableState<CategoryEditMode?>,
) : () -> Unit {
    override fun invoke() {
        // While editing is active, the call does nothing.
        if (categoryEditMode.value == null) {
            seriesTab.tryRequestFocus()
        }
    }
}
