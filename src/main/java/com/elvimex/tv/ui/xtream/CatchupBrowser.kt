package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import com.elvimex.tv.data.xtream.CachedCatchupSchedule
import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamCatchupRepository
import com.elvimex.tv.data.xtream.XtreamCatchupResult
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.ui.theme.MacawContentSurface
import kotlinx.coroutines.delay

@Composable
fun CatchupBrowser(
    session: XtreamSession,
    repository: XtreamCatchupRepository,
    categoryChannels: List<XtreamChannel>,
    restoreFocusSignal: Int,
    onPlay: (XtreamChannel, XtreamCatchupProgram) -> Unit,
) {
    val channels = remember(categoryChannels) { categoryChannels.filter { it.catchupEnabled } }
    var focusedChannelId by remember { mutableStateOf<Int?>(channels.firstOrNull()?.id) }
    var selectedChannelId by remember { mutableStateOf<Int?>(null) }
    var schedule by remember { mutableStateOf<CachedCatchupSchedule?>(null) }
    var scheduleChannelId by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(false) }
    var loadingSlow by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshKey by remember { mutableStateOf(0) }
    var selectedProgramId by remember { mutableStateOf<String?>(null) }
    var selectedDay by remember { mutableStateOf(CatchupDay.TODAY) }
    val channelRequesters = remember(channels) { channels.associate { it.id to FocusRequester() } }
    // A fresh map per channel and day, so requesters for programs no longer listed are dropped.
    val programRequesters = remember(selectedChannelId, selectedDay) { mutableMapOf<String, FocusRequester>() }
    val setupFocusRequester = remember { FocusRequester() }
    val favoritesFocusRequester = remember { FocusRequester() }
    val channelListState = rememberLazyListState()
    val programListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val selectedChannel = channels.firstOrNull { it.id == selectedChannelId }
    // Only a schedule loaded for the currently selected channel is shown, so the previous
    // channel's programs never show under a new selection while the new one loads.
    val activeSchedule = schedule?.takeIf { scheduleChannelId == selectedChannel?.id }
    val activePrograms = remember(schedule, scheduleChannelId, selectedChannel?.id, selectedDay) {
        (activeSchedule?.programs ?: emptyList()).forDay(selectedDay)
    }

    // Keeps focus and selection pointing at channels still in the filtered list; focus falls back
    // to the first channel, or null when none remain.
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
        repeat(FOCUS_RETRIES) {
            withFrameNanos { }
            val focused = channels.firstOrNull { it.id == focusedChannelId }
            if (focused?.let { channelRequesters[it.id]?.requestFocusSafely() } == true) return@LaunchedEffect
        }
    }

    LaunchedEffect(selectedChannel?.id, refreshKey) {
        val channel = selectedChannel
        if (channel == null) {
            schedule = null
            return@LaunchedEffect
        }
        // Set before the schedule is filled so activeSchedule matches the selected channel as soon
        // as data arrives.
        scheduleChannelId = channel.id
        schedule = null
        selectedProgramId = null
        loading = true
        error = null
        val cached = repository.cached(session.credentials, channel)
        schedule = cached
        // Every load, including a retry, resets the day to TODAY before the default program is
        // picked for that day.
        selectedDay = CatchupDay.TODAY
        selectedProgramId = (cached?.programs ?: emptyList()).forDay(selectedDay).firstOrNull()?.id
        // Loading is shown only while a stale or missing cache is refreshed; a fresh cache returns
        // without a network call.
        loading = repository.isStale(cached)
        if (!repository.isStale(cached)) {
            loading = false
            return@LaunchedEffect
        }
        when (val result = repository.refresh(session.credentials, channel)) {
            is XtreamCatchupResult.Success -> {
                schedule = CachedCatchupSchedule(result.programs, System.currentTimeMillis())
                val current = selectedProgramId
                // Keep the user's selected program if the refreshed list still has it, else fall
                // back to the first program of the selected day.
                selectedProgramId = current?.takeIf { id -> result.programs.any { it.id == id } }
                    ?: result.programs.forDay(selectedDay).firstOrNull()?.id
            }
            is XtreamCatchupResult.Error -> {
                // A failed refresh raises an error only when nothing is cached; otherwise the
                // cached schedule stays on screen with no message.
                if (cached == null) {
                    error = result.message
                }
            }
        }
        loading = false
    }

    // Restarts on channel change or loading change, so the slow message clears at once and
    // reappears only if loading lasts 1.2 s.
    LaunchedEffect(selectedChannel?.id, loading) {
        loadingSlow = false
        if (!loading) return@LaunchedEffect
        delay(CATCHUP_SLOW_MESSAGE_DELAY_MS)
        if (loading) {
            loadingSlow = true
        }
    }

    // Changing day or channel resets the selection to the day's first program and scrolls to the
    // top; the check skips a scroll already at the top.
    LaunchedEffect(selectedDay, scheduleChannelId) {
        selectedProgramId = activePrograms.firstOrNull()?.id

        if (programListState.firstVisibleItemIndex != 0 || programListState.firstVisibleItemScrollOffset != 0) {
            programListState.scrollToItem(0)
        }
    }

    LaunchedEffect(restoreFocusSignal) {
        // A signal of zero or less means nothing to restore, so initial composition never steals
        // focus.
        if (restoreFocusSignal <= 0) return@LaunchedEffect
        val programId = selectedProgramId ?: return@LaunchedEffect
        repeat(FOCUS_RETRIES) {
            // Waits a frame before each try because the program item may not be composed yet;
            // after FOCUS_RETRIES frames it gives up silently.
            withFrameNanos { }
            if (programRequesters[programId]?.requestFocusSafely() == true) return@LaunchedEffect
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
        CatchupColumn(
            title = "CATCH-UP CHANNELS",
            modifier = Modifier.width(390.dp),
            count = channels.size,
        ) {
            catchupChannelsContent(
                channels = channels,
                listState = channelListState,
                selectedChannel = selectedChannel,
                channelRequesters = channelRequesters,
                scope = scope,
                focusedChannelId = { focusedChannelId },
                onFocusChannel = { focusedChannelId = it },
                setupFocusRequester = setupFocusRequester,
                favoritesFocusRequester = favoritesFocusRequester,
                onSelectChannel = {
                    selectedChannelId = it
                    selectedDay = CatchupDay.TODAY
                },
            )
        }
        CatchupColumn(
            title = "ARCHIVED PROGRAMS",
            modifier = Modifier.weight(1f),
            subtitle = "PRESS BACK FOR LIVE CHANNELS",
        ) {
            // onRetry bumps refreshKey, which reruns the load effect for the same channel.
            catchupProgramsContent(
                selectedChannel = selectedChannel,
                setupFocusRequester = setupFocusRequester,
                favoritesFocusRequester = favoritesFocusRequester,
                channels = channels,
                scope = scope,
                listState = channelListState,
                channelRequesters = channelRequesters,
                activePrograms = activePrograms,
                programListState = programListState,
                programRequesters = programRequesters,
                schedule = { schedule },
                scheduleChannelId = { scheduleChannelId },
                error = { error },
                selectedDay = { selectedDay },
                onSelectDay = { selectedDay = it },
                loading = loading,
                loadingSlow = loadingSlow,
                onRetry = { refreshKey++ },
                selectedProgramId = selectedProgramId,
                onSelectProgram = { selectedProgramId = it.id },
                onPlay = onPlay,
            )
        }
    }
}

private const val CATCHUP_SLOW_MESSAGE_DELAY_MS = 1_200L
private const val FOCUS_RETRIES = 8
