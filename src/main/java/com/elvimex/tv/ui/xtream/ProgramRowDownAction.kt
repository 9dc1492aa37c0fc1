/*
 * Handles a down key press on a program cell by calling moveRowFocus with direction 1 and a
 * ProgramRowTargetDown mapper. The mapper chooses the target in the row that moveRowFocus settles
 * on through targetForRow, anchored on the focused program's midpoint time rather than on its
 * slot. Unlike the up action, there is no first-row or last-row branch here.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import kotlinx.coroutines.CoroutineScope

/**
 * All state is held from construction: the list state, the requester maps, the program map and the
 * timeline bounds of the composition that built it.
 */
internal class ProgramRowDownAction(
    private val index: Int,
    private val channels: List<XtreamChannel>,
    private val listState: LazyListState,
    private val channelFocusRequesters: Map<Int, FocusRequester>,
    private val favoriteFocusRequesters: Map<Int, FocusRequester>,
    private val reorderFocusRequesters: Map<Int, FocusRequester>,
    private val programFocusRequesters: Map<GuideProgramKey, FocusRequester>,
    private val onMoveToTarget: (GuideFocusTarget) -> Unit,
    private val scope: CoroutineScope,
    private val program: XtreamProgram,
    private val programs: Map<Int, List<XtreamProgram>>,
    private val timelineStartSeconds: Long,
    private val timelineEndSeconds: Long,
) : () -> Unit {
    override fun invoke() {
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
            direction = 1,
            nextTargetForIndex = ProgramRowTargetDown(
                program = program,
                channels = channels,
                programs = programs,
                timelineStartSeconds = timelineStartSeconds,
                timelineEndSeconds = timelineEndSeconds,
            ),
        )
    }
}
