package com.elvimex.tv.ui.xtream

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawVideoOverlayBorder
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurface
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurfaceAlternate
import com.elvimex.tv.ui.theme.MacawVideoOverlayText
import com.elvimex.tv.ui.theme.MacawVideoOverlayTextSecondary
import kotlinx.coroutines.delay

/**
 * Full-screen live playback with a channel overlay that auto-hides and an EPG side panel. D-pad
 * keys are handled here before any child sees them.
 */
@Composable
private fun FullscreenPlayer(
    player: ExoPlayer,
    channel: XtreamChannel,
    nowPlaying: XtreamProgram?,
    upcomingPrograms: List<XtreamProgram>,
    previousChannel: XtreamChannel?,
    nextChannel: XtreamChannel?,
    epgVisible: Boolean,
    playerStatusVisible: Boolean,
    playerStatusText: String?,
    onBack: () -> Unit,
    onChannelUp: () -> Unit,
    onChannelDown: () -> Unit,
    onToggleEpg: () -> Unit,
) {
    // Keyed on channel.id, so switching channels resets the overlay to visible and restarts the
    // hide timer.
    var overlayVisible by remember(channel.id) { mutableStateOf(true) }
    // Incrementing this only restarts the auto-hide effect below. Its value carries no meaning.
    var overlayFocusToken by remember(channel.id) { mutableStateOf(0) }
    val playerFocusRequester = remember { FocusRequester() }
    // Seeded from the player's current video size so the label is right before the first size
    // callback. Null means the size is not known yet.
    var playbackResolution by remember(player) { mutableStateOf(formatPlaybackResolution(player.videoSize)) }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                playbackResolution = formatPlaybackResolution(videoSize)
            }
        }
        player.addListener(listener)
        // Detach so a replaced or disposed player stops writing into this composition's state.
        onDispose { player.removeListener(listener) }
    }

    // Any key change cancels the pending delay and starts a fresh 3.5 s countdown. While the EPG
    // is open the flag stays true but is not drawn.
    LaunchedEffect(channel.id, overlayFocusToken, epgVisible) {
        overlayVisible = true
        if (!epgVisible) {
            delay(3_500)
            overlayVisible = false
        }
    }

    // The focus target may not be attached yet; retry over a few frames.
    LaunchedEffect(channel.id, epgVisible) {
        // With the EPG open, focus is left to the panel.
        if (epgVisible) return@LaunchedEffect
        // Stops at the first frame where focus succeeds. After eight failures it gives up without
        // an error.
        repeat(8) {
            withFrameNanos { }
            if (playerFocusRequester.tryRequestFocus()) {
                return@LaunchedEffect
            }
        }
    }

    val handleArrowUp = {
        onChannelUp()
        overlayVisible = true
        overlayFocusToken += 1
    }

    val handleArrowDown = {
        onChannelDown()
        overlayVisible = true
        overlayFocusToken += 1
    }

    val dispatchKeyEvent = { keyEvent: androidx.compose.ui.input.key.KeyEvent ->
        if (keyEvent.type != KeyEventType.KeyDown) {
            false
        } else when (keyEvent.nativeKeyEvent.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                handleArrowUp()
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                handleArrowDown()
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left only opens the EPG. While the EPG is open the key is not consumed, so it
                // can move focus elsewhere.
                if (!epgVisible) {
                    onToggleEpg()
                    overlayVisible = false
                    true
                } else {
                    false
                }
            }
            // Right closes an open EPG, or otherwise just re-shows the overlay and restarts its
            // timer. It is always consumed.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (epgVisible) {
                    onToggleEpg()
                    overlayVisible = true
                    overlayFocusToken += 1
                    true
                } else {
                    overlayVisible = true
                    overlayFocusToken += 1
                    true
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> if (!epgVisible) {
                overlayVisible = !overlayVisible
                true
            } else {
                false
            }
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_BACK -> {
                // Back is consumed only while the EPG or overlay is showing. With nothing on
                // screen it returns false and falls through to the enclosing handler.
                if (epgVisible || overlayVisible) {
                    onBack()
                    overlayVisible = true
                    overlayFocusToken += 1
                    true
                } else false
            }
            else -> false
        }
    }

    // Keyed on the values the handler reads, so the installed lambda never holds a stale
    // epgVisible or stale callbacks.
    val rememberedOnKeyEvent = remember(
        playerStatusText,
        epgVisible,
        overlayFocusToken,
        overlayVisible,
        onBack,
        onChannelUp,
        onChannelDown,
        onToggleEpg,
    ) { dispatchKeyEvent }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("fullscreen_player")
            .onPreviewKeyEvent(rememberedOnKeyEvent)
            .focusRequester(playerFocusRequester)
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        PlayerSurface(player, false)
        PlayerStatus(playerStatusVisible, playerStatusText, onBack)

        if (epgVisible) {
            FullscreenChannelEpgPanel(
                channel,
                upcomingPrograms,
                Modifier
                    .align(Alignment.CenterEnd)
                    .width(440.dp)
                    .fillMaxHeight()
                    .testTag("fullscreen_epg_panel"),
            )
        }

        // Required even though the effect above sets overlayVisible while the EPG is open. Without
        // it, the overlay would draw over the panel.
        if (overlayVisible && !epgVisible) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth(0.94f)
                    .padding(top = 24.dp),
            ) {
                FullscreenEpgHint(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .testTag("fullscreen_epg_hint"),
                )
            }
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.94f)
                    .padding(bottom = 28.dp)
                    .testTag("fullscreen_channel_overlay")
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                MacawVideoOverlaySurface,
                                MacawVideoOverlaySurfaceAlternate,
                                MacawVideoOverlaySurface,
                            ),
                        ),
                    )
                    .border(1.dp, MacawVideoOverlayBorder, RoundedCornerShape(16.dp))
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChannelLogo(channel, false, 64.dp)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1.35f)) {
                    MacawText(
                        "NOW PLAYING",
                        color = MacawVideoOverlayTextSecondary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    MacawText(
                        channel.name,
                        color = MacawVideoOverlayText,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(3.dp))
                    // Null means no size has been reported yet.
                    MacawText(
                        playbackResolution ?: "RESOLUTION DETECTING...",
                        color = MacawAmber,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.7.sp,
                    )
                    Spacer(Modifier.height(5.dp))
                    MacawText(
                        nowPlaying?.title ?: "No program information",
                        color = MacawVideoOverlayText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The time range is shown only when there is a current program. Otherwise the
                    // fallback title stands alone.
                    if (nowPlaying != null) {
                        MacawText(
                            "${formatClock(nowPlaying.startEpochSeconds)} - ${formatClock(nowPlaying.endEpochSeconds)}",
                            color = MacawVideoOverlayTextSecondary,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.width(18.dp))
                Box(
                    Modifier
                        .width(1.dp)
                        .height(76.dp)
                        .background(MacawVideoOverlayBorder),
                )
                Spacer(Modifier.width(18.dp))
                FullscreenUpcomingPrograms(upcomingPrograms, nowPlaying, modifier = Modifier.width(250.dp))
                // The divider and neighbour column are dropped entirely when there is no channel
                // on either side.
                if (previousChannel != null || nextChannel != null) {
                    Spacer(Modifier.width(18.dp))
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(76.dp)
                            .background(MacawVideoOverlayBorder),
                    )
                    Spacer(Modifier.width(18.dp))
                    Column(
                        Modifier.width(300.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        previousChannel?.let { FullscreenAdjacentChannel(true, it) }
                        nextChannel?.let { FullscreenAdjacentChannel(false, it) }
                    }
                }
            }
        }
    }
}
