package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.GuideRowSize
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawText

@Composable
private fun LiveGuideRows(
    canFavorite: Boolean,
    channels: List<XtreamChannel>,
    programsByChannel: Map<Int, List<XtreamProgram>>,
    selectedChannelId: Int?,
    favoriteKeys: Set<String>,
    playingChannelId: Int?,
    listState: LazyListState,
    channelFocusRequesters: Map<Int, FocusRequester>,
    favoriteFocusRequesters: Map<Int, FocusRequester>,
    reorderFocusRequesters: Map<Int, FocusRequester>,
    programFocusRequesters: Map<GuideProgramKey, FocusRequester>,
    restoreFocus: Boolean,
    categoryFocusRequester: FocusRequester,
    hourOffset: Int,
    onExitGuide: () -> Unit,
    onMoveFocus: (GuideFocusTarget) -> Unit,
    onProgramFocused: (Int, GuideProgramKey) -> Unit,
    onFocusTarget: (GuideFocusTarget) -> Unit,
    onChannelFocused: (XtreamChannel) -> Unit,
    onChannelSelected: (XtreamChannel) -> Unit,
    onToggleFavorite: (XtreamChannel) -> Unit,
    onMoveChannelUp: (XtreamChannel) -> Unit,
    onMoveChannelDown: (XtreamChannel) -> Unit,
    onChannelLongPress: (XtreamChannel) -> Unit,
    onProgramSelected: (XtreamChannel, XtreamProgram, GuideProgramKey) -> Unit,
    onShiftTimeline: () -> Unit,
) {
    // This returns before any row is built, so targetForRow never indexes an empty channel list.
    if (channels.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            MacawText("No channels in this category", color = MacawMuted, fontSize = 16.sp)
        }
        return
    }
    val settings = LocalMacawSettingsController.current.settings
    val visibleHours = settings.epgTimelineWidth.visibleHours
    // Multiplying by a Long keeps the window length in Long, matching the epoch-second values it
    // is added to.
    val windowSeconds = visibleHours * 3600L
    val rowHeight = when (settings.guideRowSize) {
        GuideRowSize.COMPACT -> 34.dp
        GuideRowSize.STANDARD -> 40.dp
        GuideRowSize.LARGE -> 48.dp
    }
    // The current time is rounded by roundedGuideStart and then converted from milliseconds to
    // epoch seconds. Every window bound below is in seconds.
    val guideStart = roundedGuideStart(System.currentTimeMillis()) / 1000L
    // The window moves in whole hours from guideStart. A negative hourOffset looks back in time.
    val windowStart = guideStart + hourOffset * 3600L
    val windowEnd = windowStart + windowSeconds
    val nowEpochSeconds = rememberGuideNowEpochSeconds()
    // This is the current time's position across the window. For example, with a 3-hour window
    // (10800 s) and now 5400 s after windowStart, the fraction is 0.5. It goes below 0 or above 1
    // once hourOffset moves the window away from now.
    val nowFraction = (nowEpochSeconds - windowStart).toFloat() / windowSeconds
    // The line is drawn only when now falls inside the window. Otherwise the offset below would
    // land off the grid.
    val showTimeLine = settings.currentTimeLineEnabled && 0f <= nowFraction && nowFraction <= 1f
    val timeAccent = guideTimeAccent(settings.theme)
    val showFavorites = settings.showFavoriteButtons && canFavorite
    val showReorderButtons = settings.showReorderButtons
    val gridStart = guideGridStart(showFavorites, showReorderButtons)
    val coroutineScope = rememberCoroutineScope()

    // Visible programs of a channel, paired with their position in that channel's list.
    fun indexedPrograms(channelId: Int): List<IndexedProgram> =
        visiblePrograms(programsByChannel[channelId] ?: emptyList())
            .mapIndexed { index, program -> IndexedProgram(index, program) }

    // Focus target for a row: the program in the visible window closest to the given time,
    // or the channel itself when nothing airs in the window.
    fun targetForRow(rowIndex: Int, focusEpochSeconds: Long): GuideFocusTarget {
        val channel = channels[rowIndex]
        // Only programs overlapping the window can receive focus. Ones outside it are not drawn.
        val candidates = indexedPrograms(channel.id).filter { it.program.overlaps(windowStart, windowEnd) }
        if (candidates.isEmpty()) {
            return GuideFocusTarget.Channel(channel.id)
        }
        // On equal distance, the earliest entry in the visible list wins.
        val closest = candidates.minByOrNull { it.program.distanceFrom(focusEpochSeconds) }
            ?: return GuideFocusTarget.Channel(channel.id)
        return GuideFocusTarget.Program(GuideProgramKey(channel.id, closest.program.id))
    }

    BoundaryOnlyCategoryFocus {
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Keying by channel.id ties each row's state to its channel across reorders. Ids
                // must be unique within the list.
                itemsIndexed(channels, key = { _, channel -> channel.id }) { rowIndex, channel ->
                    LiveGuideChannelRow(
                        rowIndex = rowIndex,
                        channel = channel,
                        programs = indexedPrograms(channel.id),
                        windowStart = windowStart,
                        windowEnd = windowEnd,
                        windowSeconds = windowSeconds,
                        visibleHours = visibleHours,
                        guideStart = guideStart,
                        hourOffset = hourOffset,
                        nowEpochSeconds = nowEpochSeconds,
                        rowHeight = rowHeight,
                        gridStart = gridStart,
                        settings = settings,
                        selectedChannelId = selectedChannelId,
                        playingChannelId = playingChannelId,
                        favoriteKeys = favoriteKeys,
                        showFavorites = showFavorites,
                        showReorderButtons = showReorderButtons,
                        restoreFocus = restoreFocus,
                        categoryFocusRequester = categoryFocusRequester,
                        channelFocusRequester = channelFocusRequesters[channel.id],
                        favoriteFocusRequester = favoriteFocusRequesters[channel.id],
                        reorderFocusRequester = reorderFocusRequesters[channel.id],
                        programFocusRequesters = programFocusRequesters,
                        listState = listState,
                        coroutineScope = coroutineScope,
                        targetForRow = ::targetForRow,
                        onExitGuide = onExitGuide,
                        onMoveFocus = onMoveFocus,
                        onProgramFocused = onProgramFocused,
                        onFocusTarget = onFocusTarget,
                        onChannelFocused = onChannelFocused,
                        onChannelSelected = onChannelSelected,
                        onToggleFavorite = onToggleFavorite,
                        onMoveChannelUp = onMoveChannelUp,
                        onMoveChannelDown = onMoveChannelDown,
                        onChannelLongPress = onChannelLongPress,
                        onProgramSelected = onProgramSelected,
                        onShiftTimeline = onShiftTimeline,
                    )
                }
            }
            // This sits after the LazyColumn in the same Box, so it draws over the rows.
            if (showTimeLine) {
                // The start padding makes maxWidth the grid's width alone, so the fraction is
                // measured from gridStart, past the channel and button columns.
                BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(start = gridStart)) {
                    Box(
                        modifier = Modifier
                            .offset(x = maxWidth * nowFraction)
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(timeAccent)
                    )
                }
            }
        }
    }
}
