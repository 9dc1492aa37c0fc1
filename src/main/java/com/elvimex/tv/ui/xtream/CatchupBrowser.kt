/*
 * Builds a Jetpack Compose catch-up browser. The left column lists the channels that have catch-up
 * enabled. The right column shows day tabs and the selected channel's archived programmes for the
 * chosen day. CatchupBrowser owns every piece of state as a MutableState holder and hands those
 * holders to the child builders, which read and write them directly, so both columns work on the
 * same values. Selecting a channel starts a load effect that shows the repository's cached
 * schedule at once and refreshes it only when the repository reports it stale. Focus moves launch
 * coroutines in the browser's scope that scroll the target row into view, wait one frame and then
 * request focus, treating a failed request as false.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.CachedCatchupSchedule
import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamCatchupRepository
import com.elvimex.tv.data.xtream.XtreamCatchupResult
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CatchupBrowser(
    session: XtreamSession,
    repository: XtreamCatchupRepository,
    categoryChannels: List<XtreamChannel>,
    restoreFocusSignal: Int,
    onPlay: (XtreamChannel, XtreamCatchupProgram) -> Unit,
) {
    // The filter reruns only when a different categoryChannels list is passed in.
    val channels = remember(categoryChannels) { categoryChannels.filter { it.catchupEnabled } }
    // Each value is kept both as a holder and as a delegated var. The var is used inside this
    // function, and the holder is passed to the child builders so their writes land in the same
    // state. Focus starts on the first listed channel, or null when there is none.
    val focusedChannelIdState = remember { mutableStateOf<Int?>(channels.firstOrNull()?.id) }
    var focusedChannelId by focusedChannelIdState
    // Starts as null, so the programme column shows its "Press OK" prompt until a child sets a
    // channel id here.
    val selectedChannelIdState = remember { mutableStateOf<Int?>(null) }
    var selectedChannelId by selectedChannelIdState
    // The schedule is stored together with the id of the channel it was loaded for. Both uses
    // compare that id with the selected channel, so a schedule belonging to another channel is not
    // shown.
    val scheduleState = remember { mutableStateOf<CachedCatchupSchedule?>(null) }
    var schedule by scheduleState
    val scheduleChannelIdState = remember { mutableStateOf<Int?>(null) }
    var scheduleChannelId by scheduleChannelIdState
    // Loading covers the cache read and any refresh. loadingSlow turns on only after a load has
    // run for CATCHUP_SLOW_MESSAGE_DELAY_MS.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val loadingSlowState = remember { mutableStateOf(false) }
    var loadingSlow by loadingSlowState
    // The load effect sets this only when a refresh fails and there is no cached schedule to show.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The retry button increments this value, which restarts the load effect for the same channel.
    val refreshKeyState = remember { mutableStateOf(0) }
    var refreshKey by refreshKeyState
    val selectedProgramIdState = remember { mutableStateOf<String?>(null) }
    var selectedProgramId by selectedProgramIdState
    // The load effect resets this to TODAY every time a channel's schedule is loaded.
    val selectedDayState = remember { mutableStateOf(CatchupDay.TODAY) }
    var selectedDay by selectedDayState
    // There is one requester per channel id, rebuilt when the filtered list changes. If two
    // channels share an id, associate keeps the requester for the later one.
    val channelRequesters = remember(channels) { channels.associate { it.id to FocusRequester() } }
    // A fresh empty map is created whenever the channel or day changes. The map is mutable and is
    // passed down to the program rows. A lookup for an id with no entry returns null, and the
    // focus request is then skipped.
    val programRequesters = remember(selectedChannelId, selectedDay) { mutableMapOf<String, FocusRequester>() }
    val todayTabRequester = remember { FocusRequester() }
    val yesterdayTabRequester = remember { FocusRequester() }
    // Both list states are owned here and passed to the focus helpers, which scroll them from
    // coroutines launched in this scope.
    val channelListState = rememberLazyListState()
    val programListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // This is null when nothing is selected or when the selected id is no longer in the filtered
    // list.
    val selectedChannel = channels.firstOrNull { it.id == selectedChannelId }
    val activeSchedule = schedule?.takeIf { scheduleChannelId == selectedChannel?.id }
    // The day filter reads the current clock only when one of these keys changes.
    val activePrograms = remember(schedule, scheduleChannelId, selectedChannel?.id, selectedDay) {
        (activeSchedule?.programs ?: emptyList()).forDay(selectedDay)
    }

    // Runs when the filtered list changes. Focus moves to the first channel if the focused one
    // disappeared, and the selection is cleared if the selected one disappeared, which makes the
    // load effect clear the schedule.
    LaunchedEffect(channels) {
        if (channels.none { it.id == focusedChannelId }) {
            focusedChannelId = channels.firstOrNull()?.id
        }
        if (channels.none { it.id == selectedChannelId }) {
            selectedChannelId = null
        }
    }

    // Retries for a few frames until the focused channel's item can take focus.
    LaunchedEffect(Unit) {
        // Each attempt first waits for a frame, so the first try happens after a frame has been
        // drawn. The loop stops at the first success and gives up silently after FOCUS_RETRIES
        // frames.
        repeat(FOCUS_RETRIES) {
            withFrameNanos { }
            val focused = channels.firstOrNull { it.id == focusedChannelId }
            if (focused?.let { channelRequesters[it.id]?.let(::requestFocusSafely) } == true) return@LaunchedEffect
        }
    }

    // Changing the selected channel or refreshKey cancels a running load and starts a new one.
    LaunchedEffect(selectedChannel?.id, refreshKey) {
        val channel = selectedChannel
        // With no channel selected only the schedule is cleared. scheduleChannelId keeps its old
        // value.
        if (channel == null) {
            schedule = null
            return@LaunchedEffect
        }
        // These assignments run before the repository is consulted. The cleared state therefore
        // already belongs to the new channel, and the programme column shows the loading text
        // because the schedule is null and loading is true.
        scheduleChannelId = channel.id
        schedule = null
        selectedProgramId = null
        loading = true
        error = null
        val cached = repository.cached(session.credentials, channel)
        schedule = cached
        selectedDay = CatchupDay.TODAY
        // Picks the first of today's programs in the cache, or null when the cache is missing or
        // has none for today.
        selectedProgramId = (cached?.programs ?: emptyList()).forDay(selectedDay).firstOrNull()?.id
        // With a stale cache, loading stays true while the schedule is non-null, so the programme
        // column keeps showing the cached list during the refresh instead of the loading text.
        loading = repository.isStale(cached)
        if (!repository.isStale(cached)) {
            loading = false
            return@LaunchedEffect
        }
        when (val result = repository.refresh(session.credentials, channel)) {
            is XtreamCatchupResult.Success -> {
                // The refreshed list is stored with the current time in milliseconds as its
                // timestamp.
                schedule = CachedCatchupSchedule(result.programs, System.currentTimeMillis())
                val current = selectedProgramId
                // The user's selection is kept if that id still exists anywhere in the refreshed
                // list; otherwise the first program of the selected day is chosen. Example: "a"
                // was selected and the new list contains "a", so "a" stays selected.
                selectedProgramId = current?.takeIf { id -> result.programs.any { it.id == id } }
                    ?: result.programs.forDay(selectedDay).firstOrNull()?.id
            }
            is XtreamCatchupResult.Error -> {
                // When a refresh fails but a cache exists, the stale cache stays on screen and no
                // message is shown.
                if (cached == null) {
                    error = result.message
                }
            }
        }
        loading = false
    }

    // This effect restarts every time loading flips, and each run first clears the slow flag.
    LaunchedEffect(selectedChannel?.id, loading) {
        loadingSlow = false
        if (!loading) return@LaunchedEffect
        // If loading ends before the delay, the key change cancels this coroutine. Example: a 2 s
        // load shows the slow message from 1.2 s until 2 s.
        delay(CATCHUP_SLOW_MESSAGE_DELAY_MS)
        if (loading) {
            loadingSlow = true
        }
    }

    // Runs when the day tab changes or a new channel's load begins. It selects the first program
    // of the activePrograms list captured in the composition that launched it, which is already
    // filtered for the new day.
    LaunchedEffect(selectedDay, scheduleChannelId) {
        selectedProgramId = activePrograms.firstOrNull()?.id

        // The list is scrolled back to the top only when it is not already there.
        if (programListState.firstVisibleItemIndex != 0 || programListState.firstVisibleItemScrollOffset != 0) {
            programListState.scrollToItem(0)
        }
    }

    LaunchedEffect(restoreFocusSignal) {
        // Values of zero or below are ignored. Since the effect reruns only when the value
        // changes, the caller must send a new positive value for each restore.
        if (restoreFocusSignal <= 0) return@LaunchedEffect
        // There is nothing to restore when no program is selected.
        val programId = selectedProgramId ?: return@LaunchedEffect
        repeat(FOCUS_RETRIES) {
            withFrameNanos { }
            // The requester is looked up again on every frame, so an entry added after the first
            // attempt is still found.
            if (programRequesters[programId]?.let(::requestFocusSafely) == true) return@LaunchedEffect
        }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 22.dp, end = 22.dp, bottom = 18.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MacawContentSurface)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The channel column has a fixed width of 390.dp and shows the channel count. The program
        // column takes the remaining width.
        CatchupColumn(
            title = "CATCH-UP CHANNELS",
            modifier = Modifier.width(390.dp),
            count = channels.size,
        ) {
            catchupChannelsContent(
                channels = channels,
                listState = channelListState,
                selectedChannel = selectedChannel,
                requesters = channelRequesters,
                scope = scope,
                focusedChannelId = focusedChannelIdState,
                selectedChannelId = selectedChannelIdState,
                todayRequester = todayTabRequester,
                yesterdayRequester = yesterdayTabRequester,
                selectedDay = selectedDayState,
            )
        }
        CatchupColumn(
            title = "ARCHIVED PROGRAMS",
            modifier = Modifier.weight(1f),
            accessory = "PRESS BACK FOR LIVE CHANNELS",
        ) {
            catchupProgramsContent(
                channels = channels,
                selectedChannel = selectedChannel,
                channelFocusRequesters = channelRequesters,
                scope = scope,
                channelListState = channelListState,
                visiblePrograms = activePrograms,
                listState = programListState,
                programFocusRequesters = programRequesters,
                schedule = scheduleState,
                scheduleChannelId = scheduleChannelIdState,
                error = errorState,
                selectedDay = selectedDayState,
                isLoading = loadingState,
                isSlow = loadingSlowState,
                retryVersion = refreshKeyState,
                onPlayProgram = onPlay,
                selectedProgramId = selectedProgramIdState,
                todayTabRequester = todayTabRequester,
                yesterdayTabRequester = yesterdayTabRequester,
            )
        }
    }
}

/**
 * The time, in milliseconds, that a load may run before the "taking longer" text replaces "Loading
 * catch-up...".
 */
private const val CATCHUP_SLOW_MESSAGE_DELAY_MS = 1_200L
/**
 * The number of frames a focus request is retried before giving up.
 */
private const val FOCUS_RETRIES = 8

// Box-with-constraints content of the catch-up browser: the channel list, its
// "MORE CHANNELS" footer, and the check whether channels lie below the viewport.
// The rows of the list are added by LazyListScope.populateChannelRows, declared
// elsewhere in this file.
@Composable
private fun catchupBrowserContent(
    channels: List<XtreamChannel>,
    state: LazyListState,
    selectedChannel: XtreamChannel?,
    channelRequesters: Map<Int, FocusRequester>,
    scope: CoroutineScope,
    focusedChannelId: MutableState<Int?>,
    selectedChannelId: MutableState<Int?>,
    todayTabRequester: FocusRequester,
    yesterdayTabRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
    boxScope: BoxWithConstraintsScope,
) {
        val itemHeight = 48.dp // Height of one channel row
        val footerHeight = 22.dp // Height reserved for the "MORE CHANNELS" footer
        
        // Calculate how many items can actually fit in the available space
        // Available height for LazyColumn = boxHeight - 22dp (footer)
        val availableHeight = boxScope.maxHeight - footerHeight
        
        // Calculate maximum items that can fit
        val maxVisibleItems = ((availableHeight.value / itemHeight.value).toInt()).coerceAtLeast(1)
        
        // Check if we need to show "MORE CHANNELS" - calculate based on actual visible items
        val showMoreChannels = remember(channels, maxVisibleItems) {
            // The value is recomputed whenever the list's layoutInfo changes while scrolling, but
            // readers recompose only when the Boolean result flips.
            derivedStateOf {
                val layoutInfo = state.layoutInfo
                val visibleItems = layoutInfo.visibleItemsInfo
                val viewportEnd = layoutInfo.viewportEndOffset
                
                // Find if there are more items below the visible area
                // If we can't see all items, show "MORE CHANNELS"
                if (visibleItems.isNotEmpty()) {
                    // Only items whose bottom edge fits inside the viewport count, so a row cut
                    // off at the bottom does not count as seen.
                    val lastVisible = visibleItems.lastOrNull { it.offset + it.size <= viewportEnd }
                    // Used when items are laid out but none fits fully; it assumes the first
                    // maxVisibleItems rows are the ones showing.
                    val lastVisibleIndex = lastVisible?.index ?: (maxVisibleItems - 1)
                    // Example: with 10 channels and rows 0–6 fully visible, 6 < 9, so the footer
                    // shows. Once scrolled so that rows 3–9 are visible, 9 < 9 is false and it
                    // hides.
                    lastVisibleIndex < (channels.size - 1)
                } else {
                    // If no items visible yet, show if we have more than max items
                    channels.size > maxVisibleItems
                }
            }
        }
        
        // Example: a maxHeight of 400.dp leaves 378.dp, which gives 7 rows (7.875 truncated). The
        // list is then 336.dp tall, leaving 64.dp below it, 22.dp of which is the footer.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed height so that exactly maxVisibleItems rows fit above the footer
            LazyColumn(
                state = state,
                modifier = Modifier
                    .height(itemHeight * maxVisibleItems),
            ) {
                populateChannelRows(
                    channels,
                    selectedChannel,
                    channelRequesters,
                    scope,
                    state,
                    focusedChannelId,
                    selectedChannelId,
                    todayTabRequester,
                    yesterdayTabRequester,
                    selectedDay,
                )
            }
            
            // "MORE CHANNELS" footer - the space is always reserved, the text only shows when needed
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(footerHeight),
                contentAlignment = Alignment.Center,
            ) {
                // Because the derived value is read here, scrolling that does not change the
                // result does not redraw the footer.
                if (showMoreChannels.value) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MacawText("\u2193", color = MacawAmber, fontSize = 12.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.width(5.dp))
                        MacawText(
                            "MORE CHANNELS",
                            color = MacawAmber,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        }
}

// A panel column with a header line (title, optional amber count, optional
// accessory label), followed by caller-supplied content.
@Composable
private fun CatchupColumn(
    title: String,
    modifier: Modifier,
    count: Int? = null,
    accessory: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so its width or weight sizes the panel before the height
    // fill, clip and background are applied.
    Column(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(10.dp))
            .background(MacawPanel)
            .padding(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacawText(title, color = MacawMuted, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            if (count != null) {
                Spacer(Modifier.width(6.dp))
                MacawText(count.toString(), color = MacawAmber, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
            // The weighted spacer pushes the accessory label to the right edge of the header.
            Spacer(Modifier.weight(1f))
            if (accessory != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MacawText("↩", color = MacawAmber, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.width(5.dp))
                    MacawText(accessory, color = MacawAmber, fontSize = 10.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        Spacer(Modifier.height(9.dp))
        // The content runs in ColumnScope, so it can use weight to fill the height left under the
        // header.
        content()
    }
}

// Draws the row of catch-up day tabs and handles focus and directional key moves between them.
@Composable
private fun CatchupDayTabs(
    day: CatchupDay,
    todayFocus: FocusRequester,
    yesterdayFocus: FocusRequester,
    onDaySelected: (CatchupDay) -> Unit,
    onMoveLeft: (CatchupDay) -> Unit,
    onMoveRight: (CatchupDay) -> Unit,
    onMoveDown: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs follow the entry order of CatchupDay. TODAY uses todayFocus, and every other entry
        // uses yesterdayFocus.
        CatchupDay.entries.forEach { tabDay ->
            val requester = if (tabDay == CatchupDay.TODAY) todayFocus else yesterdayFocus
            // The state is remembered at each loop position, so every tab keeps its own focus
            // flag.
            var focused by remember { mutableStateOf(false) }
            val active = tabDay == day
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(
                        when {
                            // The focus colours take priority over the active-day colour.
                            focused -> MacawFocusSurface
                            active -> MacawControlSurface
                            else -> MacawContentSurface
                        },
                    )
                    .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(7.dp))
                    .focusRequester(requester)
                    .onFocusChanged {
                        focused = it.isFocused
                        // Focusing a tab selects its day, so moving focus across the tabs changes
                        // the day at once, and that reruns the effect that resets the program
                        // selection and scroll.
                        if (it.isFocused) onDaySelected(tabDay)
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only key-down events are handled. Returning true consumes the key so the
                        // default focus search does not also move.
                        when (event.key) {
                            Key.DirectionLeft -> {
                                onMoveLeft(tabDay)
                                true
                            }
                            Key.DirectionRight -> {
                                onMoveRight(tabDay)
                                true
                            }
                            // Up is consumed with no action, which keeps focus on the tabs.
                            Key.DirectionUp -> true
                            Key.DirectionDown -> {
                                onMoveDown()
                                true
                            }
                            else -> false
                        }
                    }
                    .clickable { onDaySelected(tabDay) }
                    .focusable(),
            ) {
                MacawText(tabDay.label, fontSize = 11.sp, fontWeight = FontWeight.Black, color = if (focused) MacawFocusContent else MacawPaper)
            }
        }
    }
}

// Day tab focus and click helpers, and the focusable catch-up programme row
// that reacts to focus, key presses and clicks.
private fun dayTabFocusChanged(onDaySelected: (CatchupDay) -> Unit, day: CatchupDay, focused: MutableState<Boolean>, state: FocusState) {
    // Follows the same steps as the tab's inline focus handler, but writes to a MutableState flag.
    focused.setFocused(state.isFocused)
    if (state.isFocused) onDaySelected(day)
}

private fun dayTabClicked(onDaySelected: (CatchupDay) -> Unit, day: CatchupDay) {
    onDaySelected(day)
}

@Composable
internal fun CatchupItem(title: String, highlighted: Boolean, focusRequester: FocusRequester, channel: XtreamChannel? = null, onFocused: () -> Unit, onClick: () -> Unit, onLeft: () -> Unit, onRight: () -> Unit, onUp: () -> Unit, onDown: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    // The row is 48.dp tall including its 4.dp bottom gap, the same itemHeight that
    // catchupBrowserContent divides by to size the channel list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(if (focused.value) MacawFocusSurface else if (highlighted) MacawControlSurface else MacawContentSurface)
            .border(2.dp, if (focused.value) MacawFocusRing else MacawBorder, RoundedCornerShape(7.dp))
            .focusRequester(focusRequester)
            .onFocusChanged {
                focused.setFocused(it.isFocused)
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // All four arrow keys are consumed and forwarded to the callbacks. Other keys are
                // not consumed and reach the later modifiers.
                when (event.key) {
                    Key.DirectionLeft -> {
                        onLeft()
                        true
                    }
                    Key.DirectionRight -> {
                        onRight()
                        true
                    }
                    Key.DirectionUp -> {
                        onUp()
                        true
                    }
                    Key.DirectionDown -> {
                        onDown()
                        true
                    }
                    else -> false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A logo and spacer are drawn only when a channel is passed in; its selected flag follows
        // this row's focus.
        channel?.let {
            ChannelLogo(channel = it, selected = focused.value, size = 32.dp)
            Spacer(Modifier.width(8.dp))
        }
        MacawText(
            text = title,
            color = if (focused.value) MacawFocusContent else MacawPaper,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

private fun MutableState<Boolean>.setFocused(value: Boolean) {
    this.value = value
}

// One catch-up program row: its focus state, key handling, and its title,
// time and description lines.
@Composable
internal fun CatchupProgramItem(
    program: XtreamCatchupProgram,
    selected: Boolean,
    focusRequester: FocusRequester,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onLeft: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
) {
    val isFocused = remember { mutableStateOf(false) }
    // The focus flag is read once into a local, and all colours below use that value.
    val focused = isFocused.value
    val background = if (focused) MacawFocusSurface else if (selected) MacawControlSurface else MacawContentSurface
    val borderColor = if (focused) MacawFocusRing else MacawBorder
    // The row is 78.dp tall including its 5.dp gap, which matches the rowHeight used to size the
    // program list in catchupProgramsContent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp)
            .padding(bottom = 5.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(background)
            .border(2.dp, borderColor, RoundedCornerShape(7.dp))
            .focusRequester(focusRequester)
            .onFocusChanged {
                isFocused.value = it.isFocused
                if (it.isFocused) onFocus()
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionLeft -> {
                        onLeft()
                        true
                    }
                    Key.DirectionUp -> {
                        onUp()
                        true
                    }
                    Key.DirectionDown -> {
                        onDown()
                        true
                    }
                    // Right is consumed and ignored, so focus cannot leave the program list to the
                    // right.
                    Key.DirectionRight -> true
                    else -> false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 10.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacawText("↻", color = if (focused) MacawFocusContent else MacawAmber, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(9.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MacawText(
                    program.title,
                    color = if (focused) MacawFocusContent else MacawPaper,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(12.dp))
                // The duration is in whole minutes with a minimum of 1. Example: start 1000 s and
                // end 4600 s give 3600 / 60 = 60 min. An end at or before the start is raised to
                // 60 s and shows 1 min.
                MacawText(
                    "${catchupTime(program.startEpochSeconds)} – ${catchupTime(program.endEpochSeconds)}  ${
                        ((program.endEpochSeconds - program.startEpochSeconds).coerceAtLeast(60) / 60)
                    } min",
                    color = if (focused) MacawFocusContent else MacawMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(3.dp))
            // The description line is left out when it is blank.
            if (program.description.isNotBlank()) MacawText(
                program.description,
                color = if (focused) MacawFocusContent else MacawMuted,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private fun programItemFocused(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setProgramItemFocused(state: MutableState<Boolean>, focused: Boolean) {
    state.value = focused
}

// Tracks the item's focus and notifies the caller when the item gains focus.
fun onProgramItemFocusChanged(onFocused: () -> Unit, state: MutableState<Boolean>, focusState: FocusState) {
    // Stores the new focus flag first, then calls onFocused only on gaining focus.
    setProgramItemFocused(state, focusState.isFocused)
    if (focusState.isFocused) {
        onFocused()
    }
}

/**
 * Fills all available space and centres a muted message, taking the place of a list.
 */
@Composable
private fun EmptyCatchup(text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        MacawText(
            text = text,
            color = MacawMuted,
            fontSize = 13.sp,
        )
    }
}

// Centered message with a focusable retry button.
@Composable
private fun CatchupRetry(message: String, onRetry: () -> Unit) {
    // The requester is remembered so it stays the same across recompositions. The effect keyed on
    // Unit runs each time the retry view enters composition, so every newly shown error moves
    // focus to the button.
    val requester = remember { FocusRequester() }
    // Try to move focus onto the button over up to eight frames.
    LaunchedEffect(Unit) {
        repeat(FOCUS_RETRIES) {
            withFrameNanos { }
            if (requestFocusSafely(requester)) return@LaunchedEffect
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        MacawText(message, color = MacawMuted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // This flag drives only the button's colours.
        var focused by remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(7.dp))
                .background(if (focused) MacawFocusSurface else MacawControlSurface)
                .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(7.dp))
                .focusRequester(requester)
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onRetry)
                .focusable()
                .padding(horizontal = 22.dp, vertical = 10.dp)
        ) {
            MacawText(
                "RETRY",
                color = if (focused) MacawFocusContent else MacawPaper,
                fontWeight = FontWeight.Black
            )
        }
    }
}

// Small helpers for the catch-up browser: time formatting, day filtering, safe focus requests,
// scrolling to reveal a focused item, and state setters and readers used by the browser's callbacks.

internal fun setChannelIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun setProgramIndex(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun setSchedule(state: MutableState<CachedCatchupSchedule?>, value: CachedCatchupSchedule?) { state.value = value }
private fun setFocusIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }
private fun readFlag(state: State<Boolean>): Boolean = state.value
private fun catchupChannelFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setCatchupChannelFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFilter(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSelectedDay(state: MutableState<CatchupDay?>, value: CatchupDay) { state.value = value }

/**
 * Copies the focus state into a Boolean holder through setCatchupChannelFlag.
 */
internal fun catchupFocusChanged(hasFocus: MutableState<Boolean>, focusState: FocusState) {
    setCatchupChannelFlag(hasFocus, focusState.isFocused)
}

/**
 * A new formatter is built for each call using the device locale and default time zone. The
 * pattern gives 12-hour time with an AM/PM marker, and seconds are multiplied by 1000 to get
 * milliseconds.
 */
private fun catchupTime(epochSeconds: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochSeconds * 1_000L))


private fun List<XtreamCatchupProgram>.forDay(day: CatchupDay): List<XtreamCatchupProgram> {
    // A date-only pattern, so two instants match when they fall on the same local calendar day.
    val formatter = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    // Subtracts daysAgo whole 24-hour periods from now. Example: daysAgo 1 at 10:00 gives 10:00
    // the previous day, and that date string is the one compared.
    val requestedDay = formatter.format(Date(System.currentTimeMillis() - day.daysAgo * 24L * 60 * 60 * 1000))
    // Programs keep their input order. A program starting at 23:30 and ending after midnight is
    // counted for the day it starts.
    return filter { formatter.format(Date(it.startEpochSeconds * 1_000L)) == requestedDay }
}

internal fun requestFocusSafely(requester: FocusRequester): Boolean =
    try {
        // requestFocus can throw when the requester is not attached to a focusable node, which is
        // the case for rows that are not composed yet.
        requester.requestFocus()
        true
    } catch (_: Throwable) {
        // Any failure while requesting focus is reported as false instead of propagating.
        false
    }

/**
 * Scrolls as little as needed so that the item at focusedIndex becomes fully visible, keeping the
 * same number of rows in view.
 */
internal suspend fun revealForFocus(listState: LazyListState, focusedIndex: Int) {
    val layout = listState.layoutInfo
    val visible = layout.visibleItemsInfo
    // With nothing laid out yet there are no offsets to compare, so the list jumps straight to the
    // item.
    if (visible.isEmpty()) {
        listState.scrollToItem(focusedIndex)
        return
    }
    val viewportStart = layout.viewportStartOffset
    val viewportEnd = layout.viewportEndOffset
    // An item counts only when it lies wholly between the viewport's start and end offsets.
    val fullyVisible = visible.filter { it.offset >= viewportStart && it.offset + it.size <= viewportEnd }
    val isFullyVisible = fullyVisible.any { it.index == focusedIndex }
    if (isFullyVisible) return

    // If no row fits fully, the first partly visible row is the reference, and the count of 1 puts
    // the target at the top.
    val first = fullyVisible.firstOrNull() ?: visible.first()
    val visibleCount = fullyVisible.size.coerceAtLeast(1)
    when {
        // Example: with rows 0–4 fully visible, focusing 5 scrolls to item 1, showing rows 1–5.
        // With row 3 on top, focusing 0 scrolls to item 0.
        focusedIndex < first.index -> listState.scrollToItem(focusedIndex)
        else -> listState.scrollToItem((focusedIndex - visibleCount + 1).coerceAtLeast(0))
    }
}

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

/**
 * Reads the selected day for focusSelectedDayTab.
 */
private fun readCatchupDay(state: MutableState<CatchupDay>): CatchupDay = state.value

// Brings the channel row into view, waits one frame so it is laid out, then focuses it.
internal fun focusChannel(
    channels: List<XtreamChannel>,
    scope: CoroutineScope,
    listState: LazyListState,
    requesters: Map<Int, FocusRequester>,
    index: Int,
    page: Int? = null,
) {
    // An index outside the list returns silently without launching anything.
    val target = channels.getOrNull(index) ?: return
    // The work runs in a launched coroutine, so the caller returns before the list has scrolled.
    scope.launch {
        // A page start supplied by the caller takes priority over the minimal scroll done by
        // revealForFocus.
        if (page != null) listState.scrollToItem(page) else revealForFocus(listState, index)
        // Waits one frame so the row scrolled into view is composed and its requester is attached
        // before focus is requested.
        withFrameNanos {}
        // If no requester exists for the target's id, no focus request is made.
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
    // pageFocusMove's targetIndex and pageStartIndex are handed unchanged to focusChannel.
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
    // Follows the same sequence as focusChannel, except that requesters are keyed by program id.
    val target = programs.getOrNull(index) ?: return
    scope.launch {
        if (pageStartIndex != null) {
            listState.scrollToItem(pageStartIndex)
        } else {
            revealForFocus(listState, index)
        }
        withFrameNanos {}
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
    // Uses the same pageFocusMove step as the channel list, bounded by the number of visible
    // programs.
    val move = pageFocusMove(listState, focusedIndex, delta, programs.size)
    focusProgram(programs, scope, listState, requesters, move.targetIndex, move.pageStartIndex)
}

internal fun focusSelectedDayTab(
    scope: CoroutineScope,
    todayRequester: FocusRequester,
    yesterdayRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
) {
    // Waits a frame and then focuses the tab of the current day. Any day other than TODAY uses the
    // yesterday requester.
    scope.launch {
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
internal fun ColumnScope.catchupChannelsContent(
    channels: List<XtreamChannel>,
    listState: LazyListState,
    selectedChannel: XtreamChannel?,
    requesters: Map<Int, FocusRequester>,
    scope: CoroutineScope,
    focusedChannelId: MutableState<Int?>,
    selectedChannelId: MutableState<Int?>,
    todayRequester: FocusRequester,
    yesterdayRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
) {
    when {
        // With no catch-up channels, the message replaces the list.
        channels.isEmpty() -> EmptyCatchup("No catch-up channels in this category")
        else ->
            BoxWithConstraints(Modifier.weight(1f)) {
                // The weighted BoxWithConstraints gives the column's remaining height as
                // maxHeight, which catchupBrowserContent uses to count whole rows.
                catchupBrowserContent(
                    channels = channels,
                    state = listState,
                    selectedChannel = selectedChannel,
                    channelRequesters = requesters,
                    scope = scope,
                    focusedChannelId = focusedChannelId,
                    selectedChannelId = selectedChannelId,
                    todayTabRequester = todayRequester,
                    yesterdayTabRequester = yesterdayRequester,
                    selectedDay = selectedDay,
                    boxScope = this,
                )
            }
    }
}

// Builds the catch-up channel list, the day tabs and the programme list for the selected channel.
private fun LazyListScope.populateChannelRows(
    channels: List<XtreamChannel>,
    selectedChannel: XtreamChannel?,
    channelFocusRequesters: Map<Int, FocusRequester>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    focusedChannelId: MutableState<Int?>,
    selectedChannelId: MutableState<Int?>,
    todayTabRequester: FocusRequester,
    yesterdayTabRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
) {
    // Adds one lazy item per channel, keyed by channel id so rows keep their state when the list
    // changes. ChannelItemContent's result is invoked with the item scope and index.
    items(channels.size, key = { channels[it].id }) { index ->
        val channel = channels[index]
        ChannelItemContent(
            channels,
            selectedChannel,
            channelFocusRequesters,
            scope,
            channelListState,
            channels,
            focusedChannelId,
            selectedChannelId,
            todayTabRequester,
            yesterdayTabRequester,
            selectedDay,
        )(this, index)
    }
}

@Composable
private fun ColumnScope.catchupProgramsContent(
    channels: List<XtreamChannel>,
    selectedChannel: XtreamChannel?,
    channelFocusRequesters: Map<Int, FocusRequester>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    visiblePrograms: List<XtreamCatchupProgram>,
    listState: LazyListState,
    programFocusRequesters: MutableMap<String, FocusRequester>,
    schedule: MutableState<CachedCatchupSchedule?>,
    scheduleChannelId: MutableState<Int?>,
    error: MutableState<String?>,
    selectedDay: MutableState<CatchupDay>,
    isLoading: MutableState<Boolean>,
    isSlow: MutableState<Boolean>,
    retryVersion: MutableState<Int>,
    onPlayProgram: (XtreamChannel, XtreamCatchupProgram) -> Unit,
    selectedProgramId: MutableState<String?>,
    todayTabRequester: FocusRequester,
    yesterdayTabRequester: FocusRequester,
) {
    // Uses the same channel-id guard as activeSchedule in CatchupBrowser.
    val selectedChannelSchedule = schedule.value.takeIf { scheduleChannelId.value == selectedChannel?.id }
    val errorMessage = error.value
    // Down from either tab focuses the first visible program; with no programs, getOrNull makes
    // that a no-op.
    CatchupDayTabs(
        day = selectedDay.value,
        todayFocus = todayTabRequester,
        yesterdayFocus = yesterdayTabRequester,
        onDaySelected = { selectedDay.value = it },
        onMoveLeft = { day ->
            if (day != CatchupDay.YESTERDAY) {
                // Left from TODAY goes to the selected channel's row. When nothing is selected,
                // indexOfFirst returns -1, which is raised to 0, the first channel.
                focusChannel(channels, scope, channelListState, channelFocusRequesters, channels.indexOfFirst { it.id == selectedChannel?.id }.coerceAtLeast(0))
            } else {
                // Left from YESTERDAY moves to the TODAY tab.
                requestFocusSafely(todayTabRequester)
            }
        },
        onMoveRight = { day ->
            if (day == CatchupDay.TODAY) {
                // Right from YESTERDAY does nothing, yet the tab still consumes the key.
                requestFocusSafely(yesterdayTabRequester)
            }
        },
        onMoveDown = { focusProgram(visiblePrograms, scope, listState, programFocusRequesters, 0) },
    )
    Spacer(Modifier.height(7.dp))
    // The branches are checked in order: no channel, loading with no schedule for this channel,
    // error, no programs for the day, and otherwise the list.
    when {
        selectedChannel == null -> EmptyCatchup("Press OK on a channel to load catch-up")
        // A stale cache being refreshed skips this branch, because its schedule is non-null.
        isLoading.value && selectedChannelSchedule == null -> EmptyCatchup(
            when {
                isSlow.value -> "Catch-up is taking longer than expected..."
                else -> "Loading catch-up..."
            },
        )
        // Incrementing the holder, which is refreshKey in CatchupBrowser, restarts the load
        // effect.
        errorMessage != null -> CatchupRetry(
            errorMessage,
            { retryVersion.value += 1 },
        )
        visiblePrograms.isEmpty() -> EmptyCatchup("No archived programs are available for this day")
        else -> BoxWithConstraints(Modifier.weight(1f)) {
            // The list is sized to a whole number of rows, at least one.
            val rowHeight = 78.dp
            // Example: a maxHeight of 500.dp gives 6 rows (6.4 truncated), making the list 468.dp
            // tall.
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
                    todayTabRequester = todayTabRequester,
                    selectedDay = selectedDay,
                    onPlayProgram = onPlayProgram,
                    channelFocusRequesters = channelFocusRequesters,
                    programListState = listState,
                    yesterdayTabRequester = yesterdayTabRequester,
                )
            }
        }
    }
}

/**
 * Adds one ProgramRow per visible program, sharing the focus requesters and list states needed to
 * move focus between programs, channels and the day tabs.
 */
private fun LazyListScope.addProgramItems(
    visiblePrograms: List<XtreamCatchupProgram>,
    selectedProgramId: MutableState<String?>,
    selectedChannel: XtreamChannel?,
    channels: List<XtreamChannel>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    programFocusRequesters: MutableMap<String, FocusRequester>,
    todayTabRequester: FocusRequester,
    selectedDay: MutableState<CatchupDay>,
    onPlayProgram: (XtreamChannel, XtreamCatchupProgram) -> Unit,
    channelFocusRequesters: Map<Int, FocusRequester>,
    programListState: LazyListState,
    yesterdayTabRequester: FocusRequester,
) {
    // Programs are keyed by id, so rows follow their program when the day's list changes.
    itemsIndexed(
        items = visiblePrograms,
        key = { _, program -> program.id },
    ) { index, program ->
        if (selectedChannel != null) {
            // Rows are emitted only while a channel is selected. ProgramItemContent's result is
            // invoked with the item scope and index.
            ProgramItemContent(
                visiblePrograms,
                programFocusRequesters,
                selectedChannel,
                onPlayProgram,
                channels,
                scope,
                channelListState,
                channelFocusRequesters,
                selectedChannel,
                programListState,
                visiblePrograms,
                selectedProgramId,
                todayTabRequester,
                yesterdayTabRequester,
                selectedDay,
            )(this, index)
        }
    }
}

internal fun setFocusedChannelId(state: MutableState<Int?>, value: Int) { state.value = value }

internal fun setSelectedChannelId(state: MutableState<Int?>, value: Int) { state.value = value }

internal fun setSelectedProgramId(state: MutableState<String?>, value: String) { state.value = value }
