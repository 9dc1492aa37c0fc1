/*
 * Callback that focuses the selected season's row; it does nothing when the selection is null or
 * has no requester.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusRequester

internal class SelectedSeasonFocusAction(
    private val seasonRequesters: Map<Int, FocusRequester>,
    private val selectedSeasonNumber: Int?,
) : () -> Unit {
    override fun invoke() {
        seasonRequesters[selectedSeasonNumber]?.tryRequestFocus()
    }
}
