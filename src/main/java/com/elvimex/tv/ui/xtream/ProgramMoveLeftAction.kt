/*
 * Decides where focus goes when left is pressed on a program cell. First it tries the previous
 * cell shown in the current window. Failing that, if the EPG window has been moved forward, it
 * shifts the window back to the previous program in the full list. Otherwise it leaves the program
 * grid for the row's leftmost shown control.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class ProgramMoveLeftAction(
    private val displaySlot: Int,
    private val upcoming: List<IndexedProgram>,
    private val onMoveToTarget: (GuideFocusTarget) -> Unit,
    private val channel: XtreamChannel,
    private val epgWindowOffset: Int,
    private val indexedProgram: IndexedProgram,
    private val allUpcoming: List<IndexedProgram>,
    private val baseTimelineStartSeconds: Long,
    private val onMoveEpgWindow: (Int, GuideProgramKey) -> Unit,
    private val showReorder: Boolean,
    private val showFavorites: Boolean,
) : () -> Unit {
    override fun invoke() {
        when {
            // displaySlot is this cell's position in upcoming, the programs shown in the window;
            // for example, slot 2 moves focus to slot 1.
            displaySlot > 0 -> {
                val previous = upcoming[displaySlot - 1]
                onMoveToTarget(
                    GuideFocusTarget.Program(
                        GuideProgramKey(channelId = channel.id, programId = previous.program.id),
                    ),
                )
            }
            // Reached at slot 0. indexedProgram.index is the cell's position in allUpcoming, so an
            // earlier program exists only when it is above 0.
            epgWindowOffset > 0 && indexedProgram.index > 0 -> {
                val previous = allUpcoming[indexedProgram.index - 1]
                // The offset is the previous program's hour offset from the base start, capped at
                // one below the current offset, so the window always moves back at least one step.
                // For example, current offset 3 and a program at offset 5 give 2.
                val offset = hourOffsetFor(previous.program, baseTimelineStartSeconds)
                    .coerceAtMost(epgWindowOffset - 1)
                onMoveEpgWindow(
                    offset,
                    GuideProgramKey(channelId = channel.id, programId = previous.program.id),
                )
            }
            else -> {
                // Reorder is preferred over Favorite, and Favorite over the channel cell,
                // depending on which controls are shown.
                onMoveToTarget(
                    when {
                        showReorder -> GuideFocusTarget.Reorder(channel.id)
                        showFavorites -> GuideFocusTarget.Favorite(channel.id)
                        else -> GuideFocusTarget.Channel(channel.id)
                    },
                )
            }
        }
    }
}
