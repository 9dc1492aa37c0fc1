package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.CachedCatchupSchedule
import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readChannelIndex(state: MutableState<Int?>): Int? = state.value

internal fun readCategoryIndex(state: MutableState<Int?>): Int? = state.value

private fun readSchedule(state: MutableState<CachedCatchupSchedule?>): CachedCatchupSchedule? =
    state.value

private fun readPageIndex(state: MutableState<Int?>): Int? = state.value

private fun readBooleanFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readIntValue(state: MutableState<Int>): Int = state.value

private fun writeIntValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readSelectedDayName(state: MutableState<String>): String = state.value

private fun readCatchupDay(state: MutableState<CatchupDay>): CatchupDay = state.value

// Brings the channel row into view, waits one frame so it is laid out, then focuses it.
private fun focusChannel(
    channels: List<XtreamChannel>,
    scope: CoroutineScope,
    listState: LazyListState,
    requesters: Map<Int, FocusRequester>,
    index: Int,
    page: Int? = null,
) {
    // An index outside the list ends here, with no scroll and no change of focus.
    val target = channels.getOrNull(index) ?: return
    scope.launch {
        // A page start scrolls so that item heads the viewport; otherwise the list only scrolls
        // far enough to reveal the focused row.
        if (page != null) listState.scrollToItem(page) else revealForFocus(listState, index)
        withFrameNanos {}
        // Focus is looked up by channel id, not by index, so a row with no registered requester
        // stays unfocused.
        requesters[target.id]?.let(::requestFocusSafely)
    }
}

internal fun moveChannelFocus(
    listState: LazyListState,
    channels: List<XtreamChannel>,
    scope: CoroutineScope,
    requesters: Map<Int, FocusRequester>,
    focusedIndex: Int,
    delta: Int,
) {
    // Paging uses the full channel count, and focusChannel drops any target that falls outside the
    // list.
    val move = pageFocusMove(listState, focusedIndex, delta, channels.size)
    focusChannel(channels, scope, listState, requesters, move.targetIndex, move.pageStartIndex)
}

// Brings the program row into view, waits one frame so it is laid out, then focuses it.
private fun focusProgram(
    programs: List<XtreamCatchupProgram>,
    scope: CoroutineScope,
    listState: LazyListState,
    requesters: Map<String, FocusRequester>,
    index: Int,
    pageStartIndex: Int? = null,
) {
    val target = programs.getOrNull(index) ?: return
    scope.launch {
        if (pageStartIndex != null) {
            listState.scrollToItem(pageStartIndex)
        } else {
            revealForFocus(listState, index)
        }
        withFrameNanos {}
        // Requesters are keyed by program id; a missing entry leaves focus where it was.
        requesters[target.id]?.let { requestFocusSafely(it) }
    }
}

internal fun moveProgramFocus(
    listState: LazyListState,
    programs: List<XtreamCatchupProgram>,
    scope: CoroutineScope,
    requesters: Map<String, FocusRequester>,
    focusedIndex: Int,
    delta: Int,
) {
    val move = pageFocusMove(listState, focusedIndex, delta, programs.size)
    focusProgram(programs, scope, listState, requesters, move.targetIndex, move.pageStartIndex)
}

internal fun focusSelectedDayTab(
    scope: CoroutineScope,
    todayRequester: FocusRequester,
    yesterdayRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
) {
    scope.launch {
        // Waits a frame so the chosen tab is composed before focus is requested.
        withFrameNanos {}
        requestFocusSafely(
            if (readCatchupDay(selectedDay) == CatchupDay.TODAY) {
                todayRequester
            } else {
                yesterdayRequester
            }
        )
    }
}

@Composable
internal fun ColumnScope.catchupColumnContent(
    channels: List<XtreamChannel>,
    listState: LazyListState,
    catchupChannel: XtreamChannel?,
    requesters: Map<Int, FocusRequester>,
    scope: CoroutineScope,
    focusedChannel: MutableState<Int?>,
    selectedCategory: MutableState<Int?>,
    todayRequester: FocusRequester,
    yesterdayRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
) {
    when {
        // An empty category shows a message instead, so catchupBrowserContent never receives an
        // empty channel list.
        channels.isEmpty() -> EmptyCatchup("No catch-up channels in this category")
        else ->
            BoxWithConstraints(Modifier.weight(1f)) {
                catchupBrowserContent(
                    channels = channels,
                    listState = listState,
                    catchupChannel = catchupChannel,
                    requesters = requesters,
                    scope = scope,
                    focusedChannel = focusedChannel,
                    selectedCategory = selectedCategory,
                    todayRequester = todayRequester,
                    yesterdayRequester = yesterdayRequester,
                    selectedDay = selectedDay,
                )
            }
    }
}
