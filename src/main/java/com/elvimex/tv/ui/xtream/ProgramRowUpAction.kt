/*
 * Handles an up key press on a program cell. On the first row, focus leaves the grid through
 * onMoveAboveFirstRow, which is told the current program target. On any other row, moveRowFocus is
 * called with direction -1 and a ProgramRowTargetUp mapper anchored on the focused program's
 * midpoint time.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import kotlinx.coroutines.CoroutineScope

internal class ProgramRowUpAction(
    private val index: Int,
    private val channels: List<XtreamChannel>,
    private val listState: LazyListState,
    private val channelFocusRequesters: Map<Int, FocusRequester>,
    private val favoriteFocusRequesters: Map<Int, FocusRequester>,
    private val reorderFocusRequesters: Map<Int, FocusRequester>,
    private val programFocusRequesters: Map<GuideProgramKey, FocusRequester>,
    private val onMoveToTarget: (GuideFocusTarget) -> Unit,
    private val onMoveAboveFirstRow: (GuideFocusTarget) -> Unit,
    private val scope: CoroutineScope,
    private val programKey: GuideProgramKey,
    private val program: XtreamProgram,
    private val programs: Map<Int, List<XtreamProgram>>,
    private val timelineStartSeconds: Long,
    private val timelineEndSeconds: Long,
) : () -> Unit {
    override fun invoke() {
        // Built before the branch but used only on the first row. It names the focused program by
        // programKey, so the callback receives the place focus came from.
        val currentTarget = GuideFocusTarget.Program(programKey)
        // Row 0 has nothing above it, so moveRowFocus is never called with a step that would reach
        // index -1.
        if (index == 0) {
            onMoveAboveFirstRow(currentTarget)
        } else {
            // Direction -1 steps toward lower indices; for example, from row 4 the search starts
            // toward row 3.
            moveRowFocus(
                listState = listState,
                channels = channels,
                channelFocusRequesters = channelFocusRequesters,
                favoriteFocusRequesters = favoriteFocusRequesters,
                reorderFocusRequesters = reorderFocusRequesters,
                programFocusRequesters = programFocusRequesters,
                onMoveToTarget = onMoveToTarget,
                scope = scope,
                currentIndex = index,
                direction = -1,
                nextTargetForIndex = ProgramRowTargetUp(
                    program = program,
                    channels = channels,
                    programs = programs,
                    timelineStartSeconds = timelineStartSeconds,
                    timelineEndSeconds = timelineEndSeconds,
                ),
            )
        }
    }
}
