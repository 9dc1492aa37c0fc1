/*
 * Renders a TV startup screen that lists saved playlists as a horizontal row of cards, followed by
 * a manual setup card, and reports choices through callbacks. StartupPlaylistChooserScreen owns
 * the row's scroll state and one focus requester, which it attaches to the first playlist card, or
 * to the manual card when there are no playlists, and focuses once loading ends. Each
 * StartupPlaylistCard keeps its own focus and open-actions state. A confirm key or a click opens
 * its Connect and Edit actions, focus moves into Connect after one frame, and Back or losing focus
 * closes them again. The loading and requestInitialFocus flags flow down as every card's enabled
 * state.
 */
package com.elvimex.tv.ui.xtream

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.AppVersionInfo
import com.elvimex.tv.R
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText
import java.net.URI

@Composable
fun StartupPlaylistChooserScreen(
    playlists: List<XtreamCredentials>,
    error: String?,
    loading: Boolean,
    onSelect: (XtreamCredentials) -> Unit,
    onAddManually: () -> Unit,
    lockedIds: Set<String> = emptySet(),
    headerActions: @Composable () -> Unit = {},
    onEdit: ((XtreamCredentials) -> Unit)? = null,
    requestInitialFocus: Boolean = true,
) {
    // Exactly one item holds this requester: card 0 when playlists is non-empty, otherwise the
    // manual setup card, so the focus request below always has a target.
    val firstRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Keyed on both flags, so focus is requested again each time loading turns false. While
    // loading, or when requestInitialFocus is false, nothing happens. Scrolling to item 0 first
    // makes sure the item holding firstRequester is composed.
    LaunchedEffect(requestInitialFocus, loading) {
        if (!requestInitialFocus || loading) return@LaunchedEffect
        listState.scrollToItem(0)
        // Waits one frame so the freshly composed item has attached its focusRequester before
        // focus is requested.
        withFrameNanos {}
        firstRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MacawInk)
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .clip(RoundedCornerShape(22.dp))
                .background(MacawContentSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(22.dp))
                .padding(20.dp)
                .testTag("startup_playlist_chooser"),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.macaw_mark),
                    contentDescription = "Macaw logo",
                    modifier = Modifier.size(46.dp),
                )
                Spacer(Modifier.width(14.dp))
                // The weighted column takes the free width, which pushes the headerActions slot to
                // the right edge.
                Column(Modifier.weight(1f)) {
                    MacawText(
                        "CHOOSE A PLAYLIST",
                        fontSize = 19.sp,
                        color = MacawPaper,
                        fontWeight = FontWeight.Black,
                    )
                }
                Spacer(Modifier.width(14.dp))
                headerActions()
            }

            Spacer(Modifier.height(10.dp))
            // The renewal hint appears only when error matches this exact string. Any other non-null
            // value gets the generic hint, and null gets a neutral hint.
            MacawText(
                if (error == null) {
                    "Choose a playlist to connect, edit it, or use Manual Setup."
                } else if (
                    error == "This playlist subscription has expired."
                ) {
                    "Contact your playlist provider to renew it, or choose another playlist. Your saved playlist remains here."
                } else {
                    "The selected playlist could not connect. Edit it, try another playlist, or use Manual Setup."
                },
                fontSize = 11.sp,
                color = MacawMuted,
            )
            // The raw error text is shown under the hint in addition to the hint chosen above, in
            // a fixed red.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                MacawText(
                    error,
                    fontSize = 11.sp,
                    color = Color(0xFFFF6B63),
                )
            }

            Spacer(Modifier.height(18.dp))
            LazyRow(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(232.dp)
                    .testTag("startup_playlist_list"),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // A null playlistId falls back to an index key, so the second card without an id
                // gets "playlist-1". Cards are disabled while loading or when requestInitialFocus
                // is false. When onEdit is null, no card gets an Edit action.
                itemsIndexed(playlists, key = { index, playlist -> playlist.playlistId ?: "playlist-$index" }) { index, playlist ->
                    StartupPlaylistCard(
                        credentials = playlist,
                        loading = loading,
                        enabled = !loading && requestInitialFocus,
                        onConnect = { onSelect(playlist) },
                        locked = playlist.playlistId in lockedIds,
                        onEdit = onEdit?.let { edit -> { edit(playlist) } },
                        modifier = if (index == 0) Modifier.focusRequester(firstRequester) else Modifier,
                    )
                }
                // The manual setup card is always the last item, after every playlist, and uses
                // the same enabled rule as the cards.
                item {
                    StartupManualSetupCard(
                        enabled = !loading && requestInitialFocus,
                        onClick = onAddManually,
                        modifier = Modifier
                            .then(if (playlists.isEmpty()) Modifier.focusRequester(firstRequester) else Modifier)
                            .testTag("startup_manual_setup_card"),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // This status line switches to an amber connecting message for as long as loading
                // is true.
                MacawText(
                    if (loading) "CONNECTING TO PLAYLIST…" else "Select a playlist to connect or edit",
                    fontSize = 11.sp,
                    color = if (loading) MacawAmber else MacawMuted,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                AppVersionFooter()
            }
        }
    }
}

/**
 * Shows one playlist and works in two steps: the card itself takes focus first, and its actions
 * are enabled only after actionsOpen becomes true. Because a disabled clickable cannot take focus,
 * the actions are unreachable until then.
 */
@Composable
fun StartupPlaylistCard(
    credentials: XtreamCredentials,
    loading: Boolean,
    enabled: Boolean,
    onConnect: () -> Unit,
    locked: Boolean,
    onEdit: (() -> Unit)?,
    modifier: Modifier,
) {
    var cardFocused by remember { mutableStateOf(false) }
    var actionsOpen by remember { mutableStateOf(false) }
    val cardRequester = remember { FocusRequester() }
    val connectRequester = remember { FocusRequester() }
    val editRequester = remember { FocusRequester() }
    // Runs when actionsOpen changes. It waits a frame so Connect has recomposed as enabled and
    // focusable, then moves focus into it.
    LaunchedEffect(actionsOpen) {
        if (actionsOpen && enabled) {
            withFrameNanos {}
            connectRequester.requestFocus()
        }
    }
    // Focus goes back to the card before the actions close. Otherwise it would sit on an action
    // that is about to become disabled and unfocusable.
    BackHandler(actionsOpen && enabled) {
        cardRequester.requestFocus()
        actionsOpen = false
    }
    // A null or whitespace-only name becomes "Macaw Playlist", and "  Home " becomes "Home".
    val name = credentials.playlistName?.trim().orEmpty().ifEmpty { "Macaw Playlist" }
    Column(
        modifier = modifier
            .width(252.dp)
            .height(232.dp)
            .focusRequester(cardRequester)
            .onFocusChanged {
                // hasFocus stays true while a child action is focused, so moving from the card
                // into Connect keeps the actions open. Focus leaving the card and all of its
                // actions closes them.
                cardFocused = it.hasFocus
                if (!it.hasFocus) actionsOpen = false
            }
            // While the actions are closed, confirm keys open them on key up and Down is swallowed.
            .onPreviewKeyEvent { event ->
                if (!enabled || actionsOpen) {
                    false
                } else when (event.key) {
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // Both the key down and the key up are consumed, but the actions open only
                        // on key up, so one press opens them once.
                        if (event.type == KeyEventType.KeyUp) actionsOpen = true
                        true
                    }
                    // Down is consumed while the actions are closed, so it cannot move focus off
                    // the card.
                    Key.DirectionDown -> true
                    else -> false
                }
            }
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = enabled) { actionsOpen = true }
            .background(MacawControlSurface)
            .border(
                width = 2.dp,
                color = if (cardFocused) MacawFocusRing else MacawBorder,
                shape = RoundedCornerShape(14.dp),
            )
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.macaw_mark),
            contentDescription = null,
            modifier = Modifier.size(48.dp),
        )
        Spacer(Modifier.height(12.dp))
        MacawText(
            name,
            fontSize = 14.sp,
            color = MacawPaper,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        // A locked card hides the server host and username and shows only the LOCKED label.
        if (locked) {
            MacawText("LOCKED", fontSize = 10.sp, color = MacawAmber, fontWeight = FontWeight.Bold)
        } else {
            MacawText(
                credentials.serverHost(),
                fontSize = 10.sp,
                color = MacawMuted,
                maxLines = 1,
            )
            MacawText(
                "User: ${credentials.username}",
                fontSize = 10.sp,
                color = MacawMuted,
                maxLines = 1,
            )
        }
        // The weighted spacer pushes the actions to the bottom of the fixed-height card.
        Spacer(Modifier.weight(1f))
        // A locked playlist cannot be connected.
        PlaylistCardAction(
            if (loading) "PLEASE WAIT" else "CONNECT",
            onConnect,
            enabled && actionsOpen && !locked,
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .focusRequester(connectRequester)
                .testTag("startup_playlist_connect_${credentials.playlistId}"),
            previousRequester = if (onEdit != null) editRequester else null,
            enableTopFocus = true,
        )
        // Edit sits below Connect and, unlike Connect, stays enabled for locked playlists. Up from
        // Connect goes to Edit and Down from Edit goes to Connect, so the vertical keys move
        // between the two actions.
        if (onEdit != null) {
            Spacer(Modifier.height(6.dp))
            PlaylistCardAction(
                "EDIT",
                onEdit,
                enabled && actionsOpen,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .focusRequester(editRequester)
                    .testTag("startup_playlist_edit_${credentials.playlistId}"),
                nextRequester = connectRequester,
                enableTopFocus = true,
            )
        }
    }
}

/**
 * Unlike a playlist card, this card has no actions step: a click calls onClick directly. It tracks
 * isFocused rather than hasFocus because it has no focusable children.
 */
@Composable
private fun StartupManualSetupCard(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .width(252.dp)
            .height(232.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .background(MacawControlSurface)
            .border(
                width = 2.dp,
                color = if (focused) MacawFocusRing else MacawBorder,
                shape = RoundedCornerShape(14.dp),
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.macaw_mark),
            contentDescription = null,
            modifier = Modifier.size(48.dp),
        )
        Spacer(Modifier.height(14.dp))
        MacawText("MANUAL SETUP", fontSize = 14.sp, color = MacawPaper, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        MacawText(
            "Enter a URL, username, and password",
            fontSize = 10.sp,
            color = MacawMuted,
        )
    }
}

private fun XtreamCredentials.serverHost(): String {
    val host = runCatching { URI(serverUrl.trim()).host }.getOrNull()
    return host?.takeIf { it.isNotBlank() } ?: serverUrl.trim()
        .removePrefix("https://")
        .removePrefix("http://")
        .substringBefore('/')
        .take(40)
}

// One action of a playlist card. Up and Down go to the card's other action when one is given.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PlaylistCardAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier,
    previousRequester: FocusRequester? = null,
    nextRequester: FocusRequester? = null,
    enableTopFocus: Boolean = false,
) {
    // Tracks only this box's own focus, which drives the surface, border and label colors.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .focusProperties {
                // Explicit up and down targets come from the caller's requesters. Up is cancelled
                // only when there is no previous target and enableTopFocus is false. Both callers
                // here pass true, so Up otherwise uses the default focus search.
                previousRequester?.let { up = it }
                nextRequester?.let { down = it }
                if (previousRequester == null && !enableTopFocus) up = FocusRequester.Cancel
            }
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawContentSurface)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        MacawText(
            label,
            fontSize = 10.sp,
            color = if (focused) MacawFocusContent else if (enabled) MacawPaper else MacawMuted,
            fontWeight = FontWeight.Black,
        )
    }
}

// The app version, shown in the chooser's footer.
@Composable
private fun AppVersionFooter() {
    MacawText(AppVersionInfo.displayVersion, fontSize = 10.sp, color = MacawMuted)
}
