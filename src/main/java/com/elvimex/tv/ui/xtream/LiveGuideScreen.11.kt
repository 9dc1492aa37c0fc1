package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawVideoOverlayTextSecondary

// Channel preview on the left, details of the current program on the right.
@Composable
private fun PreviewAndProgramDetails(
    player: ExoPlayer,
    previewChannel: XtreamChannel?,
    focusedChannel: XtreamChannel?,
    program: XtreamProgram?,
    isBuffering: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    focusRequester: FocusRequester,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onSelect: () -> Unit
) {
    // Tracks focus for the amber border and for the wording and colour of the retry label.
    var focused by remember { mutableStateOf(false) }
    val nowEpochSeconds = rememberGuideNowEpochSeconds()
    // Fraction of the program already aired. The duration is held to at least 1 so a program whose
    // end equals its start cannot divide by zero, and the result is clamped to 0..1 for times
    // before the start or after the end. For example, start 1000, end 4600 and now 2800 gives 1800
    // / 3600 = 0.5.
    val progress = program?.let {
        ((nowEpochSeconds - it.startEpochSeconds).toFloat() / (it.endEpochSeconds - it.startEpochSeconds).coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
    } ?: 0f
    // Remaining seconds rounded up to whole minutes, so 61 s left shows 2 min and 1 s shows 1 min.
    // Once the end has passed this is 0, and it is null when there is no program.
    val minutesLeft = program?.let { ((it.endEpochSeconds - nowEpochSeconds).coerceAtLeast(0) + 59) / 60 }

    Row(
        modifier = Modifier.fillMaxWidth().height(132.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .width(235.dp)
                .fillMaxHeight()
                .focusRequester(focusRequester)
                .focusProperties {
                    // The preview takes focus only while a channel is loaded. With no channel it
                    // shows just the placeholder and has nothing to act on.
                    canFocus = previewChannel != null
                }
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionUp -> { onMoveUp(); true }
                        Key.DirectionDown -> { onMoveDown(); true }
                        // Left and Right are consumed here, so focus cannot leave the preview
                        // sideways. Only Up and Down are passed on through the callbacks.
                        Key.DirectionLeft, Key.DirectionRight -> true
                        else -> false
                    }
                }
                .clip(RoundedCornerShape(10.dp))
                .clickable(enabled = previewChannel != null) {
                    // While an error is shown, a click retries playback instead of selecting,
                    // matching the retry label drawn below.
                    if (errorMessage != null) onRetry() else onSelect()
                }
                .background(Color.Black)
                .border(3.dp, if (focused) MacawAmber else Color.Transparent, RoundedCornerShape(10.dp))
                .testTag("player_preview"),
            contentAlignment = Alignment.Center
        ) {
            if (previewChannel == null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    MacawText("▶", color = MacawAmber, fontSize = 30.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    MacawText("Select a channel to watch", color = MacawVideoOverlayTextSecondary, fontSize = 12.sp)
                }
            } else {
                PlayerSurface(player, false)
                PlayerStatus(isBuffering, errorMessage, onRetry)
                if (errorMessage != null) {
                    MacawText(
                        if (focused) "PRESS OK TO RETRY" else "SELECT TO RETRY",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(10.dp),
                        color = if (focused) MacawAmber else Color.White.copy(alpha = .75f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(top = 2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFFDC2626))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) { MacawText("• LIVE", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Black) }
                Spacer(modifier = Modifier.width(7.dp))
                MacawText(
                    text = focusedChannel?.name ?: "Live channels",
                    color = MacawMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    letterSpacing = 1.sp
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            MacawText(
                text = program?.title ?: "No program information",
                color = MacawPaper,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The time line and progress bar need start and end times, so they are left out
            // entirely when there is no program.
            if (program != null) {
                MacawText(
                    text = "${formatClock(program.startEpochSeconds)} – ${formatClock(program.endEpochSeconds)}  •  ${minutesLeft ?: 0} min left",
                    color = MacawAmber,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.72f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(MacawBorder),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The filled part is the progress fraction of the track, which is itself 72%
                    // of the column width.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(MacawFocusRing)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
            }
            // Weight gives the description whatever height is left in the 132 dp row. Clipping
            // keeps ellipsized text from drawing over the hints underneath.
            Box(modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.TopStart) {
                // A blank description gets its own message. A missing program or a null
                // description falls through to the focus prompt.
                MacawText(
                    text = program?.description?.let { if (it.isBlank()) "Description unavailable" else it }
                        ?: "Focus a channel or program to see details.",
                    color = MacawMuted,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // Hints appear only while a channel plays without error. In the error state the retry
            // label takes their place.
            if (previewChannel != null && errorMessage == null) {
                Spacer(modifier = Modifier.height(4.dp))
                FullscreenGuideHints()
            }
        }
    }
}
