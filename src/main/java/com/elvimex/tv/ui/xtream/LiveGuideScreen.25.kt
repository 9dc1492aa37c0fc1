package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawVideoOverlayText
import com.elvimex.tv.ui.theme.MacawVideoOverlayTextSecondary

fun readFullscreenFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeFullscreenFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun readFullscreenIndex(state: MutableState<Int>): Int = state.value

fun writeFullscreenIndex(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readFullscreenTitle(state: MutableState<String>): String = state.value

fun fullscreenPlayerEffect(
    player: ExoPlayer,
    videoError: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // One listener per effect run. Removing it on dispose stops the player from writing into a
    // videoError state that is no longer shown.
    val listener = FullscreenPlayerListener(videoError)
    player.addListener(listener)
    return scope.onDispose {
        player.removeListener(listener)
    }
}

@Composable
private fun FullscreenUpcomingPrograms(
    schedule: List<XtreamProgram>,
    currentProgram: XtreamProgram?,
    modifier: Modifier = Modifier,
) {
    // Whole seconds, read on every recomposition; because it is also a remember key, the list is
    // rebuilt once the second changes (1_700_000_123_456 ms gives 1_700_000_123).
    val now = System.currentTimeMillis() / 1000L
    val upcoming =
        remember(
            schedule,
            currentProgram?.id,
            now,
        ) {
            // Programs starting after the current one ends that have not finished yet.
            val currentEndSeconds =
                currentProgram
                    ?.endEpochSeconds
                    ?: now
            schedule
                .asSequence()
                .filter {
                    // A program starting exactly when the current one ends is kept, but one ending
                    // exactly now is dropped. With no current program the cutoff is now, so
                    // anything already started is excluded.
                    it.startEpochSeconds >= currentEndSeconds &&
                        it.endEpochSeconds > now
                }.sortedBy { it.startEpochSeconds }
                .take(2)
                .toList()
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MacawText(
            text = "UP NEXT",
            color = MacawAmber,
            fontSize = 8.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
        // Covers an empty schedule and the case where every entry has started or ended.
        if (upcoming.isEmpty()) {
            MacawText(
                text = "No upcoming guide information",
                color = MacawVideoOverlayTextSecondary,
                fontSize = 10.sp,
            )
        } else {
            upcoming.forEachIndexed { index, program ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTag("fullscreen_upcoming_program_$index"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacawText(
                        text = program.title,
                        modifier = Modifier.weight(1f),
                        color = MacawVideoOverlayText,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    MacawText(
                        text = formatClock(program.startEpochSeconds),
                        color = MacawVideoOverlayTextSecondary,
                        fontSize = 9.sp,
                    )
                }
            }
        }
    }
}
