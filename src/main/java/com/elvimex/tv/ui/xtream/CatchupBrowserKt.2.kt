package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.elvimex.tv.data.xtream.CachedCatchupSchedule
import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamChannel
import kotlinx.coroutines.CoroutineScope
import kotlin.ranges.coerceAtLeast

// Builds the catch-up channel list, the day tabs and the programme list for the selected channel.
private fun LazyListScope.addChannelItems(
    channels: List<XtreamChannel>,
    selectedChannel: XtreamChannel?,
    channelFocusRequesters: Map<Int, FocusRequester>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    loadedScheduleChannelId: MutableState<Int?>,
    loadedSchedule: MutableState<CachedCatchupSchedule?>,
    searchFocusRequester: FocusRequester,
    calendarFocusRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
) {
    // Lazy list keys must be unique, so channel ids must not repeat; getValue throws if a channel
    // has no entry in channelFocusRequesters.
    items(channels.size, key = { channels[it].id }) { index ->
        val channel = channels[index]
        ChannelRow(
            channels = channels,
            index = index,
            channel = channel,
            selectedChannel = selectedChannel,
            focusRequester = channelFocusRequesters.getValue(channel.id),
            scope = scope,
            channelListState = channelListState,
            loadedScheduleChannelId = loadedScheduleChannelId,
            loadedSchedule = loadedSchedule,
            searchFocusRequester = searchFocusRequester,
            calendarFocusRequester = calendarFocusRequester,
            selectedDay = selectedDay,
        )
    }
}

/**
 * Shows the day tabs above either a status message or the program list for the selected channel
 * and day.
 */
@Composable
private fun ColumnScope.CatchupColumnContent(
    channels: List<XtreamChannel>,
    selectedChannel: XtreamChannel?,
    channelFocusRequesters: Map<Int, FocusRequester>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    visiblePrograms: List<XtreamCatchupProgram>,
    listState: LazyListState,
    programFocusRequesters: Map<Int, FocusRequester>,
    schedule: MutableState<CachedCatchupSchedule?>,
    scheduleChannelId: MutableState<Int?>,
    error: MutableState<String?>,
    selectedDay: MutableState<CatchupDay>,
    isLoading: MutableState<Boolean>,
    isSlow: MutableState<Boolean>,
    retryVersion: MutableState<Int>,
    onPlayProgram: (XtreamChannel, XtreamCatchupProgram) -> Unit,
    selectedProgramId: MutableState<Int?>,
    searchFocusRequester: FocusRequester,
    calendarFocusRequester: FocusRequester,
) {
    val loadedSchedule = schedule.value
    // A schedule is used only while it belongs to the selected channel; one still held from a
    // previously selected channel counts as not loaded.
    val selectedChannelSchedule = loadedSchedule.takeIf { scheduleChannelId.value == selectedChannel?.id }
    val errorMessage = error.value
    val currentDay = selectedDay.value
    CatchupDayTabs(
        selectedDay = currentDay,
        searchFocusRequester = searchFocusRequester,
        calendarFocusRequester = calendarFocusRequester,
        onDaySelected = { selectedDay.value = it },
        onDayHighlighted = { day ->
            if (day != CatchupDay.YESTERDAY) {
                // indexOfFirst gives -1 when no channel is selected or it is not in the list, so
                // focus falls back to the first channel.
                focusChannel(channels, scope, channelListState, channelFocusRequesters, channels.indexOfFirst { it.id == selectedChannel?.id }.coerceAtLeast(0))
            } else {
                searchFocusRequester.requestFocusSafely()
            }
        },
        onNavigateRight = { day ->
            if (day == CatchupDay.TODAY) {
                calendarFocusRequester.requestFocusSafely()
            }
        },
        onNavigateDown = { focusProgram(visiblePrograms, scope, listState, programFocusRequesters, 0) },
    )
    Spacer(Modifier.height(7.dp))
    // Branch order matters: the loading text shows only while this channel has no schedule yet, so
    // an existing schedule stays visible during a reload, and an error is checked only after that.
    when {
        selectedChannel == null -> EmptyCatchup("Press OK on a channel to load catch-up")
        isLoading.value && selectedChannelSchedule == null -> EmptyCatchup(
            when {
                isSlow.value -> "Catch-up is taking longer than expected..."
                else -> "Loading catch-up..."
            },
        )
        errorMessage != null -> CatchupRetry(
            errorMessage,
            { retryVersion.value += 1 },
        )
        // Reached only when the schedule has loaded without error but nothing falls on the
        // selected day.
        visiblePrograms.isEmpty() -> EmptyCatchup("No archived programs are available for this day")
        else -> BoxWithConstraints(Modifier.weight(1f)) {
            // The list is sized to a whole number of rows, at least one.
            val rowHeight = 78.dp
            // For example, a 300dp box holds 3.84 rows, truncated to 3, giving a 234dp list; a box
            // under 78dp still gets one row.
            val visibleRows = (maxHeight / rowHeight).toInt().coerceAtLeast(1)
            LazyColumn(
                state = listState,
                modifier = Modifier.height(rowHeight * visibleRows),
            ) {
                addProgramItems(
                    visiblePrograms = visiblePrograms,
                    selectedProgramId = selectedProgramId,
                    selectedChannel = selectedChannel,
                    channels = channels,
                    scope = scope,
                    channelListState = channelListState,
                    programFocusRequesters = programFocusRequesters,
                    searchFocusRequester = searchFocusRequester,
                    selectedDay = selectedDay,
                    onPlayProgram = onPlayProgram,
                    channelFocusRequesters = channelFocusRequesters,
                    programListState = listState,
                    calendarFocusRequester = calendarFocusRequester,
                )
            }
        }
    }
}

/**
 * Adds one ProgramRow per visible program, sharing the focus requesters and list states needed to
 * move focus between programs, channels, search and the calendar.
 */
private fun LazyListScope.addProgramItems(
    visiblePrograms: List<XtreamCatchupProgram>,
    selectedProgramId: MutableState<Int?>,
    selectedChannel: XtreamChannel?,
    channels: List<XtreamChannel>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    programFocusRequesters: Map<Int, FocusRequester>,
    searchFocusRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
    onPlayProgram: (XtreamChannel, XtreamCatchupProgram) -> Unit,
    channelFocusRequesters: Map<Int, FocusRequester>,
    programListState: LazyListState,
    calendarFocusRequester: FocusRequester,
) {
    // Program ids are used as lazy list keys and must be unique within visiblePrograms; each row
    // is also handed the full list and its index.
    itemsIndexed(
        items = visiblePrograms,
        key = { _, program -> program.id },
    ) { index, program ->
        ProgramRow(
            visiblePrograms = visiblePrograms,
            programIndex = index,
            program = program,
            selectedProgramId = selectedProgramId,
            selectedChannel = selectedChannel,
            channels = channels,
            scope = scope,
            channelListState = channelListState,
            programFocusRequesters = programFocusRequesters,
            searchFocusRequester = searchFocusRequester,
            selectedDay = selectedDay,
            onPlayProgram = onPlayProgram,
            channelFocusRequesters = channelFocusRequesters,
            programListState = programListState,
            calendarFocusRequester = calendarFocusRequester,
        )
    }
}
