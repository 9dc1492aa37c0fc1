/*
 * Packages a downward move in the program list as a no-argument function object; program
 * requesters are keyed by String, unlike the Int keys for channels.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamCatchupProgram

import kotlinx.coroutines.CoroutineScope

internal class ProgramFocusDownAction(
    private val index: Int,
    private val programListState: LazyListState,
    private val activePrograms: List<XtreamCatchupProgram>,
    private val scope: CoroutineScope,
    private val programRequesters: Map<String, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Step 1 from the captured index.
        moveProgramFocus(programListState, activePrograms, scope, programRequesters, index, 1)
    }
}
