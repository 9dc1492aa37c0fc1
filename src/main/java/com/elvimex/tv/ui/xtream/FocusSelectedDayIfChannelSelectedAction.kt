/*
 * Builds a callback that focuses the today or yesterday tab only when the channel it was made for
 * is the selected channel.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamChannel

import kotlinx.coroutines.CoroutineScope

internal class FocusSelectedDayIfChannelSelectedAction(
    private val channel: XtreamChannel,
    private val selectedChannelId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val todayTabRequester: FocusRequester,
    private val yesterdayTabRequester: FocusRequester,
    private val selectedDay: MutableState<CatchupDay>,
) : () -> Unit {
    override fun invoke() {
        // The selected id is read when invoked, not when built, so later selection changes are
        // seen.
        if (getSelectedChannelId(selectedChannelId) == channel.id) {
            focusSelectedDayTab(scope, todayTabRequester, yesterdayTabRequester, selectedDay)
        }
    }
}
