/*
 * Decides where focus goes when right is pressed on a program cell. It moves to the next cell
 * shown in the window, or, past the last shown cell, shifts the EPG window forward to the next
 * program in allUpcoming. On the last program of all, nothing happens.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class ProgramMoveRightAction(
    private val displaySlot: Int,
    private val upcoming: List<IndexedProgram>,
    private val onMoveToTarget: (GuideFocusTarget) -> Unit,
    private val channel: XtreamChannel,
    private val indexedProgram: IndexedProgram,
    private val allUpcoming: List<IndexedProgram>,
    private val baseTimelineStartSeconds: Long,
    private val visibleHours: Int,
    private val epgWindowOffset: Int,
    private val onMoveEpgWindow: (Int, GuideProgramKey) -> Unit,
) : () -> Unit {
    override fun invoke() {
        when {
            displaySlot < upcoming.lastIndex -> {
                val next = upcoming[displaySlot + 1]
                onMoveToTarget(
                    GuideFocusTarget.Program(
                        GuideProgramKey(channelId = channel.id, programId = next.program.id),
                    ),
                )
            }
            // Only reached on the last shown slot; indexedProgram.index is the cell's position in
            // allUpcoming.
            indexedProgram.index < allUpcoming.lastIndex -> {
                val next = allUpcoming[indexedProgram.index + 1]
                // Places the next program in the last visible hour of the window, then forces at
                // least a one-step advance. For example, a program at offset 6 with 3 visible
                // hours gives 4; with a current offset of 5, that becomes 6.
                val offset = (hourOffsetFor(next.program, baseTimelineStartSeconds) - visibleHours + 1)
                    .coerceAtLeast(epgWindowOffset + 1)
                onMoveEpgWindow(
                    offset,
                    GuideProgramKey(channelId = channel.id, programId = next.program.id),
                )
            }
        }
    }
}
