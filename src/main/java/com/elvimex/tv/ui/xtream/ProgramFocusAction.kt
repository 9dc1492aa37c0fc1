/*
 * Forwards a focus event on one guide program cell to onProgramFocused, passing the channel, the
 * program (which may be null) and its key, all fixed at construction.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram

internal class ProgramFocusAction(
    private val onProgramFocused: (XtreamChannel, XtreamProgram?, GuideProgramKey) -> Unit,
    private val channel: XtreamChannel,
    private val program: XtreamProgram?,
    private val programKey: GuideProgramKey,
) : () -> Unit {
    override fun invoke() {
        onProgramFocused(channel, program, programKey)
    }
}
