/*
 * Maps a target row index to a focus target for downward moves from a program cell. It delegates
 * to targetForRow with the focused program's midpoint as the time anchor.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram

internal class ProgramRowTargetDown(
    private val program: XtreamProgram,
    private val channels: List<XtreamChannel>,
    private val programs: Map<Int, List<XtreamProgram>>,
    private val timelineStartSeconds: Long,
    private val timelineEndSeconds: Long,
) : (Int) -> GuideFocusTarget {
    /**
     * The anchor is read from the same program on every call, whatever row index is asked for.
     */
    override fun invoke(targetIndex: Int): GuideFocusTarget =
        targetForRow(
            channels = channels,
            programs = programs,
            timelineStartSeconds = timelineStartSeconds,
            timelineEndSeconds = timelineEndSeconds,
            targetIndex = targetIndex,
            anchorEpochSeconds = program.midpointEpochSeconds(),
        )
}
