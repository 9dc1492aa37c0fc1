/*
 * Renders one program row of the fullscreen EPG list, preceded by an uppercase day header when the
 * day changes. Its callbacks reveal the item by scrolling the list, or move focus to a
 * neighbouring program by writing that program's index into the shared pendingProgramFocus state.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawText
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.FullscreenProgramItem(
    index: Int,
    program: XtreamProgram,
    now: Long,
    visiblePrograms: List<XtreamProgram>,
    programFocusRequesters: Map<Int, FocusRequester>,
    scope: CoroutineScope,
    listState: LazyListState,
    pendingProgramFocus: MutableState<Int?>,
) {
    // Current means now lies in the half-open range from start to end, so with start 100 and end
    // 200 a now of 200 is not current.
    val isCurrent = program.startEpochSeconds <= now && program.endEpochSeconds > now
    // A day header is shown above the first program of each day.
    val showDayHeader = index == 0 ||
        formatEpgDay(visiblePrograms[index - 1].startEpochSeconds) != formatEpgDay(program.startEpochSeconds)
    Column {
        if (showDayHeader) {
            // The first header gets no top padding, and later headers get 8dp to set each day
            // apart.
            MacawText(
                text = formatEpgDay(program.startEpochSeconds).uppercase(Locale.getDefault()),
                modifier = Modifier.padding(top = if (index == 0) 0.dp else 8.dp, bottom = 6.dp),
                color = MacawAmber,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.8.sp,
            )
        }
        // getValue throws if no requester exists for this index. The callbacks are remembered with
        // their inputs as keys, so they stay stable until the index, scope, list state or program
        // list changes.
        FullscreenEpgCalendarRow(
            program,
            isCurrent,
            programFocusRequesters.getValue(index),
            remember(scope, listState, index) { revealProgramAction(scope, listState, index) },
            remember(pendingProgramFocus, index) { { requestPreviousProgramFocus(index, pendingProgramFocus) } },
            remember(pendingProgramFocus, index, visiblePrograms) {
                { requestNextProgramFocus(index, visiblePrograms, pendingProgramFocus) }
            },
        )
    }
}
