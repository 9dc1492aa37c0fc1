/*
 * Renders one row of the catch-up program list, called by a lazy list with the row index. The row
 * takes its program from items, creates or reuses that program's focus requester in the shared
 * programRequesters map, and marks itself selected against selectedProgramId. Remembered actions
 * handle selecting and playing the program on displayedChannel. Moving left targets the channel
 * list through channelRequesters, and moving up or down walks activePrograms through the same
 * requester map. Because of this, a neighbouring row's requester only exists once that row has
 * composed.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamChannel

import kotlinx.coroutines.CoroutineScope

// Row content of the program list in the catch-up browser.
internal class ProgramItemContent(
    private val items: List<XtreamCatchupProgram>,
    private val programRequesters: MutableMap<String, FocusRequester>,
    private val displayedChannel: XtreamChannel,
    private val onPlay: (XtreamChannel, XtreamCatchupProgram) -> Unit,
    private val channels: List<XtreamChannel>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<Int, FocusRequester>,
    private val selectedChannel: XtreamChannel?,
    private val programListState: LazyListState,
    private val activePrograms: List<XtreamCatchupProgram>,
    private val selectedProgramId: MutableState<String?>,
    private val todayTabRequester: FocusRequester,
    private val yesterdayTabRequester: FocusRequester,
    private val selectedDay: MutableState<CatchupDay>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val program = items[index]
        // getOrPut adds a requester the first time a program id composes and returns the same one
        // afterwards. Nothing here removes entries.
        val requester = programRequesters.getOrPut(program.id) { FocusRequester() }
        // program.id is a non-null String, so a null selection matches no row.
        val selected = program.id == selectedProgramId.value
        val selectAction = remember(program) { SetSelectedProgramAction(program, selectedProgramId) }
        // onPlay is a key, so passing a new lambda instance rebuilds this action.
        val playAction = remember(displayedChannel, onPlay, program) { PlayDisplayedChannelAction(displayedChannel, onPlay, program) }
        // The keys leave out index, so every row built with the same inputs gets an equivalent
        // left action.
        val onLeft = remember(channels, scope, channelListState, channelRequesters, selectedChannel) {
            FocusSelectedChannelAction(channels, selectedChannel, scope, channelListState, channelRequesters)
        }
        // The tab requesters and selectedDay are not keys, so the values from first composition
        // stay captured.
        val onUp = remember(index, scope, programListState, activePrograms, programRequesters) {
            ProgramFocusUpAction(index, scope, todayTabRequester, yesterdayTabRequester, selectedDay, programListState, activePrograms, programRequesters)
        }
        val onDown = remember(programListState, activePrograms, scope, programRequesters, index) {
            ProgramFocusDownAction(index, programListState, activePrograms, scope, programRequesters)
        }
        com.elvimex.tv.ui.xtream.CatchupProgramItem(program, selected, requester, selectAction, playAction, onLeft, onUp, onDown)
    }
}
