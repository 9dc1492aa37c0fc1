/*
 * Callback for moving up from a program row: from the first row, focus leaves the list for the
 * selected day's tab, and from any other row it steps to the previous program.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamCatchupProgram

import kotlinx.coroutines.CoroutineScope

internal class ProgramFocusUpAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val todayTabRequester: FocusRequester,
    private val yesterdayTabRequester: FocusRequester,
    private val selectedDayDelegate: MutableState<CatchupDay>,
    private val programListState: LazyListState,
    private val activePrograms: List<XtreamCatchupProgram>,
    private val programRequesters: Map<String, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Index 0 is the top program row, so focus goes to the day tabs instead of taking a step
        // of -1.
        if (index == 0) {
            focusSelectedDayTab(scope, todayTabRequester, yesterdayTabRequester, selectedDayDelegate)
        } else {
            moveProgramFocus(programListState, activePrograms, scope, programRequesters, index, -1)
        }
    }
}
