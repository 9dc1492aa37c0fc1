package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawVideoOverlayBorder
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurface
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurfaceAlternate
import com.elvimex.tv.ui.theme.MacawVideoOverlayText
import com.elvimex.tv.ui.theme.MacawVideoOverlayTextSecondary
import kotlinx.coroutines.launch

// Fullscreen channel EPG panel: a channel header and a program list that moves focus to the pending program.
@Composable
private fun FullscreenChannelEpgPanel(
    channel: XtreamChannel,
    programs: List<XtreamProgram>,
    modifier: Modifier = Modifier,
) {
    // This is read again on every recomposition, so the airing highlight only moves when the panel
    // recomposes.
    val nowEpoch = System.currentTimeMillis() / 1000L
    val sortedPrograms = remember(channel.id, programs) {
        programs.sortedBy { it.startEpochSeconds }
    }
    val listState = rememberLazyListState()
    // Requesters are keyed by list position, and the map is rebuilt whenever the sequence of
    // program ids changes.
    val itemFocusRequesters = remember(channel.id, sortedPrograms.map { it.id }) {
        sortedPrograms.indices.associateWith { FocusRequester() }
    }
    val fallbackRequester = remember(channel.id) { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Program index that should receive focus; starts at the program airing now.
    var currentProgramIndex by remember(channel.id, sortedPrograms.map { it.id }) {
        // With no program airing now (indexOfFirst gives -1), focus starts at the first program.
        mutableStateOf(
            sortedPrograms.indexOfFirst { it.startEpochSeconds <= nowEpoch && it.endEpochSeconds > nowEpoch }
                .takeIf { it >= 0 } ?: 0,
        )
    }

    // This reruns whenever the target index or the program list changes.
    LaunchedEffect(currentProgramIndex, sortedPrograms) {
        if (sortedPrograms.isEmpty()) {
            // The target row may not be composed or attached yet, so the request is retried once
            // per frame for up to 8 frames. tryRequestFocus returns false instead of throwing
            // while the target is unattached.
            repeat(8) {
                withFrameNanos {}
                if (fallbackRequester.tryRequestFocus()) return@LaunchedEffect
            }
            return@LaunchedEffect
        }
        // This clamps an index left over from a longer list. The empty case returns above because
        // coerceIn throws on an empty range.
        val safeIndex = currentProgramIndex.coerceIn(sortedPrograms.indices)
        // Only the row at currentProgramIndex attaches its requester (see the row modifier), so it
        // is revealed before any focus attempt.
        listState.revealForFocus(safeIndex)
        repeat(8) {
            withFrameNanos {}
            if (itemFocusRequesters[safeIndex]?.tryRequestFocus() == true) return@LaunchedEffect
        }
    }

    Column(
        modifier = modifier
            .background(MacawVideoOverlaySurface)
            .border(1.dp, MacawVideoOverlayBorder)
            .padding(horizontal = 22.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(channel, false, 42.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                MacawText("CHANNEL EPG", color = MacawAmber, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                MacawText(
                    text = channel.name,
                    color = MacawVideoOverlayText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        MacawText(
            "UP / DOWN TO BROWSE  \u2022  BACK TO CLOSE",
            color = MacawVideoOverlayTextSecondary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))
        // With no programs a focusable placeholder takes focus, so focus still lands inside the
        // panel.
        if (sortedPrograms.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fallbackRequester)
                    .focusable()
                    .padding(vertical = 20.dp),
            ) {
                MacawText("No program information", color = MacawVideoOverlayTextSecondary, fontSize = 12.sp)
            }
        } else {
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .weight(1f)
                    .testTag(FullscreenEpgCalendarTag),
            ) {
                // Program ids must be unique, because LazyColumn rejects duplicate item keys.
                itemsIndexed(sortedPrograms, key = { _, program -> program.id }) { index, program ->
                    val isCurrent = program.startEpochSeconds <= nowEpoch && program.endEpochSeconds > nowEpoch
                    val isUp = index == 0
                    val isDown = index == sortedPrograms.lastIndex
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (index == currentProgramIndex) {
                                    // Moving focus means changing currentProgramIndex. The effect
                                    // above then requests focus on whichever row holds the
                                    // requester.
                                    itemFocusRequesters[index]?.let { Modifier.focusRequester(it) } ?: Modifier
                                } else {
                                    Modifier
                                },
                            )
                            .focusable()
                            .onFocusChanged {
                                // Focus arriving by any other route updates the index. The effect
                                // then re-requests focus on a row that already has it, which
                                // changes nothing.
                                if (it.isFocused) currentProgramIndex = index
                            }
                            .onKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                                when (event.key) {
                                    // At the first row the key is not consumed, so outer handlers
                                    // still receive it.
                                    Key.DirectionUp -> if (!isUp) {
                                        currentProgramIndex = index - 1
                                        scope.launch { listState.revealForFocus(index - 1) }
                                        true
                                    } else {
                                        false
                                    }
                                    // At the last row the key is not consumed, so outer handlers
                                    // still receive it.
                                    Key.DirectionDown -> if (!isDown) {
                                        currentProgramIndex = index + 1
                                        scope.launch { listState.revealForFocus(index + 1) }
                                        true
                                    } else {
                                        false
                                    }
                                    // Enter and centre are consumed so no outer handler acts on
                                    // them.
                                    Key.Enter, Key.DirectionCenter -> true
                                    else -> false
                                }
                            }
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isCurrent) MacawAmber.copy(alpha = 0.10f) else MacawVideoOverlaySurfaceAlternate)
                            .border(1.dp, if (isCurrent) MacawAmber.copy(alpha = 0.35f) else MacawVideoOverlayBorder, RoundedCornerShape(6.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            MacawText(program.title, color = MacawVideoOverlayText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            MacawText("${formatProgramTime(program.startEpochSeconds)} - ${formatProgramTime(program.endEpochSeconds)}", color = MacawVideoOverlayTextSecondary, fontSize = 10.sp)
                            if (isCurrent) MacawText("NOW PLAYING", color = MacawAmber, fontSize = 8.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
                        }
                    }
                }
            }
        }
    }
}

private const val FullscreenEpgCalendarTag = "fullscreen_epg_calendar"
