/*
 * Plays one movie or episode URL full screen on a caller-owned player, with a Compose overlay in
 * place of the media view's own controls. Remembered states are the shared hub: two player
 * listeners, a half-second poll loop and the speed and track dialogs write them, and the panel,
 * the hide timer and the focus effect read them. Each key press or focus change bumps
 * interactionRevision, which restarts the five-second hide timer. When the panel is hidden, focus
 * moves to the root box, so a reveal key or a click shows the panel again and Back leaves the
 * player.
 */
package com.elvimex.tv.ui.xtream

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.elvimex.tv.playback.LivePlayerController
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawError
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawVideoOverlayBorder
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurface
import com.elvimex.tv.ui.theme.MacawVideoOverlayText
import com.elvimex.tv.ui.theme.MacawVideoOverlayTextSecondary
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Keys that bring the hidden panel back: the D-pad and the confirm keys.
 */
internal val VOD_REVEAL_KEY_CODES = setOf(
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
    KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_DPAD_RIGHT,
)

/**
 * A subset of the reveal keys that holds only the three confirm keys.
 */
internal val VOD_CONFIRM_KEY_CODES = setOf(
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
)

/**
 * The list order sets the indexes that speedIndex, the dialog rows and their test tags use, so 1f
 * is index 2 and 2f is index 5.
 */
private val VOD_PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/** The panel hides after this long without a key or focus change while the video plays. */
private const val VOD_PANEL_TIMEOUT_MS = 5_000L

/**
 * Full-screen on-demand player for movies and episodes. The caller owns [playerController] (it
 * saves the position and releases it); this composable starts [url] on it, seeking to
 * [resumePositionMs] when that is above 0, unless the controller already plays that URL. [error]
 * is the caller's message for a failure the controller reported; RETRY plays the URL again from
 * where it stopped. [onBack] receives the position and duration the player stood at, so the
 * caller can save them. [onPlaybackEnded] runs when the stream reaches its end (the next episode,
 * for series).
 */
@Composable
internal fun VodPlayer(
    playerController: LivePlayerController,
    contentId: Int,
    url: String,
    title: String,
    resumePositionMs: Long,
    error: String?,
    onBack: (positionMs: Long, durationMs: Long) -> Unit,
    modifier: Modifier = Modifier,
    onPlaybackEnded: (() -> Unit)? = null,
) {
    // The controller is read once per composition, and every effect and listener below works on
    // this player.
    val player = playerController.player
    // Passed to both listeners and used as the remember key of the track dialog, so the dialog
    // rebuilds its rows whenever this number changes.
    val tracksRevision = remember { mutableStateOf(0) }
    // Starts from the player's current video size, so a player that is already running shows its
    // resolution before any listener fires.
    val resolutionLabel = remember { mutableStateOf(formatPlaybackResolution(player.videoSize)) }
    val playing = remember { mutableStateOf(player.isPlaying) }
    // Starts true, so the overlay shows as soon as the player opens.
    val panelVisible = remember { mutableStateOf(true) }
    // Used only as an effect key. Any increment restarts the hide timer, even when nothing else
    // changed.
    val interactionRevision = remember { mutableStateOf(0) }
    val positionMs = remember { mutableStateOf(0L) }
    val durationMs = remember { mutableStateOf(0L) }
    // A speed that is not in the list, such as 1.1, gives -1 from indexOf, which becomes index 0.
    val speedIndex = remember { mutableStateOf(VOD_PLAYBACK_SPEEDS.indexOf(player.playbackParameters.speed).coerceAtLeast(0)) }
    // Holds the live view between the AndroidView factory and its release, so the second listener
    // can reach it.
    val playerView = remember { mutableStateOf<OverlayAwareVodPlayerView?>(null) }
    var speedDialog by remember { mutableStateOf(false) }
    // Null means no track dialog is open. Otherwise it names the dialog that is open.
    var trackDialog by remember { mutableStateOf<VodTrackDialogType?>(null) }
    val rootRequester = remember { FocusRequester() }
    val progressRequester = remember { FocusRequester() }
    val retryRequester = remember { FocusRequester() }
    // The keys must match the ones VodPanel builds its buttons from, because both sides call
    // getValue and that throws on a missing key.
    val controlRequesters = remember {
        listOf("play_pause", "speed", "audio", "subtitles").associateWith { FocusRequester() }
    }
    // The listener is created once per player, so it reads this state to call the newest
    // onPlaybackEnded, not the one from its first composition.
    val latestOnEnded by rememberUpdatedState(onPlaybackEnded)
    // Position and duration are raised to at least 0, so an unknown duration reaches onBack as 0
    // and never as a negative value.
    val exit = {
        onBack(player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L))
    }

    // Starts the stream once per URL, unless the caller already started it; the resume seek is
    // queued on the prepared item.
    LaunchedEffect(playerController, url) {
        // If the item already loaded has this URL, neither play nor the resume seek runs, so the
        // caller's playback goes on as it is.
        if (player.currentMediaItem?.localConfiguration?.uri?.toString() == url) return@LaunchedEffect
        // The seek below comes after play, so it acts on the item this call has just loaded.
        playerController.play(contentId, title, url)
        if (resumePositionMs > 0L) player.seekTo(resumePositionMs)
    }
    DisposableEffect(player) {
        // Receives the tracks revision, resolution label and playing state, plus a callback that
        // calls the latest end handler if one is set.
        val listener = VodPlayerListener(tracksRevision, resolutionLabel, playing) { latestOnEnded?.invoke() }
        player.addListener(listener)
        // The object returned here runs when the player changes or the player leaves composition.
        PlayerListenerDisposable(player, listener)
    }
    DisposableEffect(playerController) {
        // Keyed on the controller rather than the player, and also given the player view holder.
        val listener = LegacyVodPlayerListener(tracksRevision, resolutionLabel, playerView)
        playerController.player.addListener(listener)
        LegacyPlayerListenerDisposable(playerController, listener)
    }
    // The progress bar and clock read the player twice a second.
    LaunchedEffect(player) {
        // Loops until the effect is cancelled, which happens when the player changes or leaves
        // composition.
        while (true) {
            positionMs.value = player.currentPosition.coerceAtLeast(0L)
            // Media3 reports an unknown duration as TIME_UNSET, so it is shown as 0 here.
            durationMs.value = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
            // A seek can show up to 500 ms late through this loop, so seekBy writes positionMs at
            // once.
            delay(500)
        }
    }
    // The panel stays while paused, while a dialog is open and while an error shows.
    LaunchedEffect(panelVisible.value, interactionRevision.value, playing.value, speedDialog, trackDialog, error) {
        // Every key change restarts this effect and cancels a pending delay. If any guard holds,
        // the panel stays and no timer runs.
        if (!panelVisible.value || !playing.value || speedDialog || trackDialog != null || error != null) return@LaunchedEffect
        // This is 5 s after the last change to any of the keys above, for example the last bump of
        // interactionRevision.
        delay(VOD_PANEL_TIMEOUT_MS)
        panelVisible.value = false
    }
    LaunchedEffect(panelVisible.value, error) {
        // Waits one frame, so that the retry button or panel buttons composed by this change are
        // attached before their requesters are used.
        withFrameNanos { }
        when {
            // An error takes priority over the panel, so RETRY gets focus even while the panel
            // flag is still true.
            error != null -> requestFocusSafely(retryRequester)
            panelVisible.value -> requestFocusSafely(controlRequesters.getValue("play_pause"))
            else -> requestFocusSafely(rootRequester)
        }
    }
    // Off while an error shows, and then Back key events go to the root key handler and other
    // handlers.
    BackHandler(error == null) {
        // Back first hides the panel; with the panel hidden it leaves the player.
        if (panelVisible.value) panelVisible.value = false else exit()
    }

    // Plays the same URL again from where it stopped.
    val retry = {
        playerController.play(contentId, title, url)
        if (positionMs.value > 0L) player.seekTo(positionMs.value)
    }
    // Built anew on each recomposition, so it always holds the current error and callbacks.
    val keyHandler = VodKeyEventHandler(
        error,
        exit,
        retry,
        retryRequester,
        panelVisible,
        interactionRevision,
    )
    // The root box handles keys before its children. It takes focus only while the panel is
    // hidden, so hiding the panel gives the key handler a place to receive reveal keys.
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("vod_player")
            .onPreviewKeyEvent { keyHandler(it) }
            .focusRequester(rootRequester)
            // Only with the panel hidden: else Back would move focus here from the panel instead
            // of reaching the BackHandler.
            .focusProperties { canFocus = !panelVisible.value }
            .focusable(),
    ) {
        // The view is created once. Then update refreshes the player and exit callback on each
        // recomposition, and onRelease detaches the player and clears the holder.
        AndroidView(
            factory = { context ->
                OverlayAwareVodPlayerView(context).apply {
                    // MATCH_PARENT in both directions makes the view fill the box. The picture is
                    // then letterboxed inside it by the fit mode below.
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // The buffering spinner shows only while playback is meant to be running, not
                    // while paused.
                    setShowBuffering(androidx.media3.ui.PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    // Keeps the screen awake for as long as the view is attached.
                    keepScreenOn = true
                    // The view reports reveal keys and exit requests through these two callbacks.
                    onOverlayRequested = RevealVodPanelAction1(panelVisible, interactionRevision)
                    onExitRequested = exit
                    // Called before the player is attached, so the built-in controller is already
                    // off when playback starts.
                    installVodControllerFocus()
                    this.player = player
                    // Published for the second listener, and set back to null in onRelease.
                    playerView.value = this
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = RevealVodPanelAction2(panelVisible, interactionRevision)),
            update = { view ->
                view.player = player
                view.onExitRequested = exit
            },
            onRelease = { view ->
                view.player = null
                playerView.value = null
            },
        )
        // With an error, only the message and RETRY show, and the panel is not composed.
        if (error != null) {
            Column(
                Modifier.align(Alignment.Center).background(MacawVideoOverlaySurface, RoundedCornerShape(12.dp)).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shows the text supplied by the caller as it is.
                MacawText(error, color = MacawError, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Sets the gap between the message and the RETRY button.
                Spacer(Modifier.height(14.dp))
                // retryRequester is attached here, and the focus effect above moves focus to it.
                TvButton(
                    "RETRY",
                    retry,
                    Modifier.focusRequester(retryRequester).testTag("vod_retry"),
                )
            }
        } else if (panelVisible.value) {
            // A new key handler and a new list of reporters are built on each recomposition, with
            // state holders shared with this screen.
            VodPanel(
                title = title,
                resolution = resolutionLabel.value,
                playing = playing.value,
                positionMs = positionMs.value,
                durationMs = durationMs.value,
                speed = VOD_PLAYBACK_SPEEDS[speedIndex.value],
                progressRequester = progressRequester,
                controlRequesters = controlRequesters,
                progressKeyHandler = VodPlaybackKeyHandler(player, positionMs, progressRequester, controlRequesters, interactionRevision),
                onPlayPause = { if (player.isPlaying) player.pause() else player.play() },
                onSpeed = { speedDialog = true },
                onAudio = { trackDialog = VodTrackDialogType.AUDIO },
                onSubtitles = { trackDialog = VodTrackDialogType.SUBTITLES },
                reporters = listOf(
                    ControllerActivityReporterA(interactionRevision),
                    ControllerActivityReporterB(interactionRevision),
                    ControllerActivityReporterC(interactionRevision),
                    ControllerActivityReporterD(interactionRevision),
                    ControllerActivityReporterE(interactionRevision),
                ),
            )
        }
    }
    // Closing the dialog, by choosing a speed or dismissing it, bumps interactionRevision, so the
    // hide timer restarts from then.
    if (speedDialog) {
        // speedIndex is passed as a mutable holder, so the dialog updates the SPEED label
        // directly.
        VodSpeedDialog(player, speedIndex) {
            speedDialog = false
            interactionRevision.value++
        }
    }
    // The tracks revision read here recomposes the dialog when the player's tracks change while it
    // is open.
    trackDialog?.let { type ->
        VodTrackDialog(type, player, tracksRevision.value) {
            // Clears the dialog type, which closes the dialog, and the hide timer restarts through
            // the bump below.
            trackDialog = null
            interactionRevision.value++
        }
    }
}

/**
 * Stateless overlay apart from the progress focus flag. Every value and callback comes from
 * VodPlayer, which keeps the panel in step with the poll loop and listeners.
 */
@Composable
private fun VodPanel(
    title: String,
    resolution: String?,
    playing: Boolean,
    positionMs: Long,
    durationMs: Long,
    speed: Float,
    progressRequester: FocusRequester,
    controlRequesters: Map<String, FocusRequester>,
    progressKeyHandler: VodPlaybackKeyHandler,
    onPlayPause: () -> Unit,
    onSpeed: () -> Unit,
    onAudio: () -> Unit,
    onSubtitles: () -> Unit,
    reporters: List<() -> Unit>,
) {
    // Fills the screen so one bar can sit at the top and one at the bottom.
    Box(Modifier.fillMaxSize()) {
        // Top bar: the title takes the spare width and the resolution stays at the right end.
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().background(MacawVideoOverlaySurface).padding(horizontal = 32.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cut to one line, so a long title cannot push the resolution off the bar.
            MacawText(title, Modifier.weight(1f), MacawVideoOverlayText, 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Shown only when a resolution label is known.
            if (resolution != null) MacawText(resolution, color = MacawVideoOverlayTextSecondary, fontSize = 12.sp)
        }
        // Bottom bar holds the progress row above the buttons.
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(MacawVideoOverlaySurface).padding(horizontal = 32.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Remembered here, so it resets whenever the panel leaves composition.
            var progressFocused by remember { mutableStateOf(false) }
            // Example: 30,000 ms of 120,000 ms gives 0.25. A zero duration gives 0, and overshoot
            // is clamped to 1.
            val fraction = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
            // The row shows the elapsed time, the bar, then the total time.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Elapsed time is shown in the same format as the total.
                MacawText(formatPlaybackTime(positionMs), color = MacawVideoOverlayText, fontSize = 12.sp)
                // Sets the gap between the elapsed time and the bar.
                Spacer(Modifier.width(12.dp))
                // The bar itself can take focus, grows from 6 to 10 dp while focused, and sends
                // its keys to progressKeyHandler before anything else.
                Box(
                    Modifier
                        .weight(1f)
                        .height(if (progressFocused) 10.dp else 6.dp)
                        .focusRequester(progressRequester)
                        .onFocusChanged {
                            // Drives the taller height and amber border of the bar.
                            progressFocused = it.isFocused
                            // Reporter 0 belongs to the bar, and reporters 1 to 4 belong to the
                            // buttons.
                            if (it.isFocused) reporters[0]()
                        }
                        .onPreviewKeyEvent { progressKeyHandler(it) }
                        .focusable()
                        .clip(RoundedCornerShape(5.dp))
                        .background(MacawVideoOverlayBorder)
                        .border(1.dp, if (progressFocused) MacawAmber else Color.Transparent, RoundedCornerShape(5.dp))
                        .testTag("vod_progress"),
                ) {
                    // The filled part is the share of the track width given by fraction.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(MacawAmber))
                }
                // Sets the gap between the bar and the total time.
                Spacer(Modifier.width(12.dp))
                // Total time is shown in the secondary text colour.
                MacawText(formatPlaybackTime(durationMs), color = MacawVideoOverlayTextSecondary, fontSize = 12.sp)
            }
            // One row of four buttons under the bar.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The order here must match actions, and each key must exist in controlRequesters.
                val labels = listOf(
                    "play_pause" to if (playing) "PAUSE" else "PLAY",
                    "speed" to "SPEED ${formatPlaybackSpeed(speed)}",
                    "audio" to "AUDIO",
                    "subtitles" to "SUBTITLES",
                )
                // Matched to the labels by index, so both lists must keep the same order.
                val actions = listOf(onPlayPause, onSpeed, onAudio, onSubtitles)
                // Example: "speed" is index 1, so it uses onSpeed and reporters[2].
                labels.forEachIndexed { index, (key, label) ->
                    TvButton(
                        label,
                        actions[index],
                        Modifier
                            .focusRequester(controlRequesters.getValue(key))
                            .onFocusChanged { if (it.isFocused) reporters[index + 1]() }
                            .testTag("vod_$key"),
                    )
                }
            }
        }
    }
}

/**
 * Closes by dismissal or by a confirmed choice. The arrow keys on each row go to
 * VodSpeedKeyHandler.
 */
@Composable
private fun VodSpeedDialog(player: ExoPlayer, selectedIndex: MutableState<Int>, onDismiss: () -> Unit) {
    // One requester per speed, created once for this dialog.
    val requesters = remember { List(VOD_PLAYBACK_SPEEDS.size) { FocusRequester() } }
    // The dialog has its own window, so key events in it do not pass through the player's root
    // handler.
    Dialog(onDismissRequest = onDismiss) {
        // The dialog body is a titled column.
        VodDialogColumn("PLAYBACK SPEED") {
            // Each row is tagged with its index, from 0 to 5.
            VOD_PLAYBACK_SPEEDS.forEachIndexed { index, speed ->
                VodDialogRow(
                    label = formatPlaybackSpeed(speed),
                    selected = index == selectedIndex.value,
                    requester = requesters[index],
                    onClick = {
                        selectSpeed(VOD_PLAYBACK_SPEEDS, player, onDismiss, requesters, selectedIndex, index, confirm = true)
                    },
                    keyHandler = VodSpeedKeyHandler(index, VOD_PLAYBACK_SPEEDS, player, onDismiss, requesters, selectedIndex)::invoke,
                    tag = "vod_speed_option_$index",
                )
            }
        }
        // Opens with focus on the speed now in use.
        LaunchedEffect(Unit) { requestFocusSafely(requesters[selectedIndex.value]) }
    }
}

/**
 * Moves the speed selection to [nextIndex] (ignored outside the list); with [confirm] the player
 * takes that speed and the dialog closes.
 */
internal fun selectSpeed(
    speeds: List<Float>,
    player: Player,
    onDismiss: () -> Unit,
    requesters: List<FocusRequester>,
    selectedIndex: MutableState<Int>,
    nextIndex: Int,
    confirm: Boolean,
) {
    // Example: index -1 or 6 with six speeds returns here, and nothing changes.
    if (nextIndex !in speeds.indices) return
    // Only a confirmed choice changes the speed. A plain move only changes focus.
    if (confirm) {
        // The stored index is set first, so the SPEED label is already right when the dialog
        // closes.
        selectedIndex.value = nextIndex
        player.setPlaybackSpeed(speeds[nextIndex])
        // The dismiss callback also restarts the panel hide timer in VodPlayer.
        onDismiss()
    } else {
        // selectedIndex is left alone, so the ✓ stays on the speed in use while focus moves.
        requestFocusSafely(requesters[nextIndex])
    }
}

/**
 * Rows are rebuilt from the player when the type or tracksRevision changes, and a choice writes
 * new track selection parameters.
 */
@Composable
private fun VodTrackDialog(type: VodTrackDialogType, player: Player, tracksRevision: Int, onDismiss: () -> Unit) {
    // Only audio and text tracks are offered, and subtitles map to the text type.
    val trackType = if (type == VodTrackDialogType.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    // Re-read from the player whenever its tracks change.
    val choices = remember(type, tracksRevision) { vodTrackChoices(player, trackType) }
    // Remembered with the same keys as the choices, so both come from the same set of tracks.
    val compatibility = remember(type, tracksRevision) { inspectEmbeddedTracks(player.currentTracks, trackType) }
    // Keyed on the row count, so a change in the number of tracks makes a new list and getOrNull
    // stays in range.
    val requesters = remember(choices.size) { List(choices.size) { FocusRequester() } }
    Dialog(onDismissRequest = onDismiss) {
        VodDialogColumn(if (type == VodTrackDialogType.AUDIO) "AUDIO" else "SUBTITLES") {
            // Shows an empty-state message when there are no rows.
            if (choices.isEmpty()) {
                MacawText(
                    if (type == VodTrackDialogType.AUDIO) "No audio tracks" else "No subtitles",
                    color = MacawMuted,
                    fontSize = 12.sp,
                )
            }
            // Rows have no key handling of their own, so the arrow keys use normal focus movement.
            choices.forEachIndexed { index, choice ->
                VodDialogRow(
                    label = choice.label,
                    selected = choice.selected,
                    requester = requesters[index],
                    onClick = {
                        applyVodTrackChoice(player, trackType, choice.option)
                        onDismiss()
                    },
                    keyHandler = { false },
                    tag = "vod_track_option_$index",
                )
            }
            // Lists the formats that inspectEmbeddedTracks reports as unsupported, under the rows.
            if (compatibility.unsupportedFormats.isNotEmpty()) {
                MacawText(
                    "Not supported on this device: " + compatibility.unsupportedFormats.joinToString(", "),
                    color = MacawMuted,
                    fontSize = 11.sp,
                )
            }
        }
        // Focuses the selected row, or the first one if none is selected. With no rows, nothing
        // gets focus.
        LaunchedEffect(choices) {
            // indexOfFirst gives -1 when nothing is selected, and this becomes 0.
            val selected = choices.indexOfFirst { it.selected }.coerceAtLeast(0)
            // Passes the requester to requestFocusSafely only when a row exists at that index.
            requesters.getOrNull(selected)?.let(::requestFocusSafely)
        }
    }
}

/**
 * The rows of a track dialog: the player's supported tracks of [trackType]; subtitles start with
 * an Off row.
 */
private fun vodTrackChoices(player: Player, trackType: Int): List<VodTrackChoice> {
    // groupIndex counts only groups of this type, and unsupported tracks are skipped, so a key
    // such as "1:2" means the third track of the second such group.
    val options = player.currentTracks.groups
        .filter { it.type == trackType }
        .flatMapIndexed { groupIndex, group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { trackIndex ->
                VodTrackOption(
                    key = "$groupIndex:$trackIndex",
                    label = vodTrackLabel(group.getTrackFormat(trackIndex), groupIndex + 1),
                    type = trackType,
                    group = group,
                    trackIndex = trackIndex,
                    selected = group.isTrackSelected(trackIndex),
                )
            }
        }
    // Each choice keeps its option, which a tap passes to applyVodTrackChoice.
    val choices = options.map { VodTrackChoice(it.key, it.label, it.selected, it) }
    // Audio has no Off row.
    if (trackType != C.TRACK_TYPE_TEXT) return choices
    // Off is marked when text is disabled in the parameters or when no text track is selected.
    val off = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) || options.none { it.selected }
    // The Off row always comes first, with a null option, so choosing it disables the type.
    return listOf(VodTrackChoice("off", "Off", off, null)) + choices
}

/**
 * Builds a row label from the track's name or language, plus a channel note.
 */
private fun vodTrackLabel(format: Format, number: Int): String {
    // C.LANGUAGE_UNDETERMINED and blank codes count as no language. Otherwise the code is shown as
    // its English display name, for example "en" becomes "English", and the raw code is used when
    // that name is blank.
    val language = format.language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }
        ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH).takeIf(String::isNotBlank) ?: it }
    // The order is the track's own label, then the language, then "Track n", where n is the group
    // position from 1.
    val name = format.label?.takeIf { it.isNotBlank() } ?: language ?: "Track $number"
    // Only more than 2 channels is noted: 6 gives "5.1", and 8 gives "8 ch".
    val channels = format.channelCount.takeIf { it > 2 }?.let { if (it == 6) "5.1" else "$it ch" }
    // Example: "English · 5.1". With no channel note, the name stands alone.
    return listOfNotNull(name, channels).joinToString(" · ")
}

/** A null option turns the track type off; any other selects that one track. */
private fun applyVodTrackChoice(player: Player, trackType: Int, option: VodTrackOption?) {
    // Starts from the current parameters, so other track types and settings stay as they are.
    val builder = player.trackSelectionParameters.buildUpon()
    player.trackSelectionParameters = if (option == null) {
        // Turns off the whole track type.
        builder.setTrackTypeDisabled(trackType, true).build()
    } else {
        // Turns the type on again, then setOverrideForType replaces any earlier override of this
        // type with this one track.
        builder
            .setTrackTypeDisabled(trackType, false)
            .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
            .build()
    }
}

/**
 * Fixed 340 dp card shared by the speed and track dialogs.
 */
@Composable
private fun VodDialogColumn(title: String, content: @Composable () -> Unit) {
    // Rounded panel with a 1 dp border and 6 dp between its rows.
    Column(
        Modifier.width(340.dp).clip(RoundedCornerShape(16.dp))
            .background(MacawPanel).border(1.dp, MacawBorder, RoundedCornerShape(16.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title is the first child, above the content.
        MacawText(title, color = MacawPaper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The caller's rows go under the title.
        content()
    }
}

/**
 * A full-width dialog row drawn as a TvButton.
 */
@Composable
private fun VodDialogRow(
    label: String,
    selected: Boolean,
    requester: FocusRequester,
    onClick: () -> Unit,
    keyHandler: (androidx.compose.ui.input.key.KeyEvent) -> Boolean,
    tag: String,
) {
    // The selected row gets a ✓ and two spaces before its label, and its keys go to keyHandler
    // before the button sees them.
    TvButton(
        (if (selected) "✓  " else "") + label,
        onClick,
        Modifier.fillMaxWidth().focusRequester(requester).onPreviewKeyEvent(keyHandler).testTag(tag),
    )
}

/** Seeks by [deltaMs] from the current position, kept inside the known duration. */
internal fun seekBy(player: Player, positionMs: MutableState<Long>, deltaMs: Long) {
    // A duration that is unknown or not positive leaves only the lower clamp at 0.
    val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0L }
    // Example: 55,000 ms plus 10,000 ms with a 60,000 ms duration gives 60,000. 10,000 ms minus
    // 15,000 ms gives 0.
    val target = (player.currentPosition + deltaMs).coerceAtLeast(0L).let { if (duration != null) it.coerceAtMost(duration) else it }
    player.seekTo(target)
    // Written at once so the bar moves before the next poll, which can be up to 500 ms later.
    positionMs.value = target
}

/** Focuses the control named [target]; without one, focus stays on the progress bar. */
internal fun focusControl(
    progressRequester: FocusRequester,
    requesters: Map<String, FocusRequester>,
    target: String,
) {
    // A name not in the map, such as a typo, falls back to the progress bar requester.
    requestFocusSafely(requesters[target] ?: progressRequester)
}

/**
 * Adds one to a counter.
 */
internal fun noteControllerActivity(controllerActivity: MutableState<Int>) {
    // When the counter is an effect key, as interactionRevision is, each increment restarts that
    // effect.
    controllerActivity.value += 1
}

/**
 * Shows the panel and restarts the hide timer.
 */
internal fun revealPanel(panelVisible: MutableState<Boolean>, interactionRevision: MutableState<Int>) {
    // Setting a visible panel to visible again changes nothing by itself.
    panelVisible.value = true
    // Always bumped, so a key press while the panel is already visible still restarts the 5 s hide
    // timer.
    interactionRevision.value += 1
}

/**
 * Keeps D-pad focus on the view itself instead of inside PlayerView's own controller, so reveal
 * and Back keys reach [OverlayAwareVodPlayerView.dispatchKeyEvent]; the overlay is the controller.
 */
internal fun OverlayAwareVodPlayerView.installVodControllerFocus() {
    // Turns off the built-in controls, since the Compose panel takes their place.
    useController = false
    // Child views cannot take focus, so keys stay with the view itself.
    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    // The view itself must be able to take focus to receive key events.
    isFocusable = true
    // Also focusable in touch mode, so key events still arrive in that mode.
    isFocusableInTouchMode = true
}

/**
 * Formats milliseconds as a clock. Any remainder under a second is dropped.
 */
private fun formatPlaybackTime(ms: Long): String {
    // Example: 3,725,000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds.
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    // Hours show only when at least 1, so 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
    // Locale.ROOT keeps the digits ASCII.
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
}

/**
 * Whole speeds drop the decimal: 1f gives "1×", 2f gives "2×", and 1.25f gives "1.25×".
 */
private fun formatPlaybackSpeed(speed: Float): String =
    (if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()) + "×"
