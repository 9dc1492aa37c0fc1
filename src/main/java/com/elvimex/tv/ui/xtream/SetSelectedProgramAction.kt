/*
 * Callback that records the given program's String id as the selected program id through
 * setSelectedProgramId when invoked.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.xtream.XtreamCatchupProgram

internal class SetSelectedProgramAction(
    private val program: XtreamCatchupProgram,
    private val selectedProgramIdDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedProgramId(selectedProgramIdDelegate, program.id)
    }
}
