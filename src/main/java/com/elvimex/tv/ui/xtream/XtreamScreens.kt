/*
 * Collects an Xtream playlist name, server address, username and password, and hands them to
 * onConnect as XtreamCredentials. The caller owns the connecting flag and the error text and
 * passes them back in, so a connect attempt runs outside this screen. Field values live in
 * remembered state keyed on initialCredentials. Only the playlist name is checked here.
 * ScrollToEndWhenShown works on the same scroll state as the card, so a newly shown error at the
 * card's end scrolls into view.
 */
package com.elvimex.tv.ui.xtream

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamCredentials
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawError
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

private const val ALL_CATEGORY_ID = "__all__"

/**
 * While connecting is true, the back button, the system back action, the connect button and every
 * preset button do nothing, and the connect label changes. A null onBack both hides the back
 * button and turns the system back handler off. errorMessage is drawn as the last child of the
 * card.
 */
@Composable
fun PlaylistSetupScreen(
    connecting: Boolean,
    errorMessage: String?,
    initialCredentials: XtreamCredentials? = null,
    onBack: (() -> Unit)? = null,
    onConnect: (XtreamCredentials) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Field values are reset whenever different initial credentials are passed in.
    var playlistName by remember(initialCredentials) { mutableStateOf(initialCredentials?.playlistName.orEmpty()) }
    var serverUrl by remember(initialCredentials) { mutableStateOf(initialCredentials?.serverUrl.orEmpty()) }
    var username by remember(initialCredentials) { mutableStateOf(initialCredentials?.username.orEmpty()) }
    var password by remember(initialCredentials) { mutableStateOf(initialCredentials?.password.orEmpty()) }
    // Keyed like the fields, so passing new initial credentials also clears a stale validation
    // message.
    var validationMessage by remember(initialCredentials) { mutableStateOf<String?>(null) }
    // Not keyed on initialCredentials, so the same requester stays attached to the first field
    // across credential changes.
    val firstFieldFocusRequester = remember { FocusRequester() }
    // The card scrolls on a short screen; a connection error, shown at its end, is scrolled into view.
    val cardScroll = rememberScrollState()
    // Keyed on the message text, so each change to a different non-null error scrolls again. The
    // same text arriving twice in a row does not scroll again.
    ScrollToEndWhenShown(cardScroll, errorMessage)

    // Debug quick-login presets, loaded once.
    val quickLoginPresets = remember { debugQuickLoginPresets() }

    // Keyed on Unit, so focus is requested once when the screen enters composition. The effect
    // runs after the modifier below has attached the requester.
    LaunchedEffect(Unit) {
        firstFieldFocusRequester.requestFocus()
    }
    // While connecting, a back press is still taken by this handler but ignored, so the user
    // cannot leave mid-connect and the system does not act on it either.
    BackHandler(enabled = onBack != null) {
        if (!connecting) onBack?.invoke()
    }

    // The left column takes the width left over beside the fixed 560dp card.
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    colors = listOf(MacawPanel, MacawInk, MacawInk),
                ),
            )
            .padding(horizontal = 72.dp, vertical = 24.dp)
            .testTag("playlist_setup_screen"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .weight(0.8f)
                .padding(end = 36.dp),
        ) {
            BrandMark()
            Spacer(Modifier.height(42.dp))
            MacawText(
                text = "YOUR CONTENT.\nONE CLEAN SCREEN.",
                color = MacawPaper,
                fontSize = 38.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
                lineHeight = 44.sp,
            )
            Spacer(Modifier.height(16.dp))
            MacawText(
                text = "Connect your Xtream account to browse live categories and channels. Your login is encrypted and saved on this device.",
                modifier = Modifier.fillMaxWidth(),
                color = MacawMuted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
        // Clip and background come before padding, and verticalScroll comes after it. The padding
        // therefore stays fixed while only the content scrolls.
        Column(
            modifier = Modifier
                .width(560.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(MacawPanel)
                .padding(horizontal = 28.dp, vertical = 20.dp)
                .verticalScroll(cardScroll),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacawText(
                    text = "Connect playlist",
                    color = MacawPaper,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer pushes the pill and the optional back button to the right
                // edge of the header row.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(percent = 50))
                        .background(MacawPanelStrong)
                        .border(1.dp, MacawBorder, RoundedCornerShape(percent = 50))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("xtream_codes_pill"),
                    contentAlignment = Alignment.Center,
                ) {
                    MacawText(
                        text = "XTREAM CODES",
                        color = MacawAmber,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                        maxLines = 1,
                    )
                }
                if (onBack != null) {
                    Spacer(Modifier.width(8.dp))
                    TvButton(
                        text = "\u2039 BACK",
                        onClick = onBack,
                        modifier = Modifier.testTag("change_playlist_back"),
                        enabled = !connecting,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Editing the name clears any message set by a press, so the shown error falls back to
            // the live blank check.
            TvTextField(
                value = playlistName,
                onValueChange = {
                    playlistName = it
                    validationMessage = null
                },
                label = "PLAYLIST NAME",
                placeholder = "Enter playlist name",
                modifier = Modifier
                    .focusRequester(firstFieldFocusRequester)
                    .testTag("playlist_name_field"),
            )
            (validationMessage ?: if (playlistName.trim().isEmpty()) "Playlist name is required." else null)
                ?.let { message ->
                    Spacer(Modifier.height(4.dp))
                    // The message comes from validationMessage if one is set, and otherwise
                    // appears whenever the trimmed name is empty. A blank or all-space name
                    // therefore shows the error from the first frame. For example, "   " trims to
                    // "" and shows it, while " A " shows nothing.
                    MacawText(
                        text = message,
                        color = MacawError,
                        fontSize = 10.sp,
                        modifier = Modifier.testTag("playlist_name_error"),
                    )
                }
            Spacer(Modifier.height(10.dp))
            // Server, username and password are not checked here and are passed on exactly as
            // typed, with no trimming.
            TvTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it },
                label = "SERVER ADDRESS",
                placeholder = "http://provider.example:8080",
                modifier = Modifier.testTag("server_field"),
            )
            Spacer(Modifier.height(10.dp))
            TvTextField(
                value = username,
                onValueChange = { username = it },
                label = "USERNAME",
                placeholder = "Enter username",
                modifier = Modifier.testTag("username_field"),
            )
            Spacer(Modifier.height(10.dp))
            TvTextField(
                value = password,
                onValueChange = { password = it },
                label = "PASSWORD",
                placeholder = "Enter password",
                isPassword = true,
                modifier = Modifier.testTag("password_field"),
            )
            Spacer(Modifier.height(14.dp))
            // The connect button and each preset all have weight 1, so they share the row equally.
            // With two presets, each button gets a third of the width left after the two 10dp
            // gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The click checks the name again with the same trim test as enabled. The name is
                // sent untrimmed, so " My list " keeps its spaces in the credentials.
                TvButton(
                    text = if (connecting) "CONNECTING\u2026" else "LOAD CHANNELS",
                    onClick = {
                        if (playlistName.trim().isEmpty()) {
                            validationMessage = "Playlist name is required."
                        } else {
                            validationMessage = null
                            onConnect(
                                XtreamCredentials(
                                    playlistName = playlistName,
                                    serverUrl = serverUrl,
                                    username = username,
                                    password = password,
                                ),
                            )
                        }
                    },
                    enabled = !connecting && playlistName.trim().isNotEmpty(),
                    primary = true,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("connect_button"),
                )
                // A preset press first copies its values into the fields, using the label when the
                // preset has no playlist name. It then connects with the preset's own credentials,
                // not the field values. It skips the name check and leaves validationMessage as it
                // was.
                quickLoginPresets.forEach { preset ->
                    TvButton(
                        text = preset.label,
                        onClick = {
                            playlistName = preset.credentials.playlistName ?: preset.label
                            serverUrl = preset.credentials.serverUrl
                            username = preset.credentials.username
                            password = preset.credentials.password
                            onConnect(preset.credentials)
                        },
                        enabled = !connecting,
                        modifier = Modifier
                            .weight(1f)
                            .testTag(preset.testTag),
                    )
                }
            }
            // Being the last child of the scrolling column, this text lies at scroll.maxValue,
            // which is where ScrollToEndWhenShown scrolls.
            errorMessage?.let {
                Spacer(Modifier.height(16.dp))
                MacawText(
                    text = it,
                    color = MacawError,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.testTag("connection_error"),
                )
            }
        }
    }
}

// Once a message is shown at the end of a scrolling card, the card is scrolled to its end, after a
// frame so the message is laid out.
@Composable
internal fun ScrollToEndWhenShown(scroll: ScrollState, message: String?) {
    // A new message cancels any scroll still running for the previous one and starts over. A null
    // message does nothing and leaves the scroll position where it is.
    LaunchedEffect(message) {
        if (message != null) {
            // Waiting one frame lets layout include the new text, so maxValue already counts its
            // height. Read earlier, the old maximum would stop the scroll short of the message.
            withFrameNanos { }
            // The scroll suspends until the animation ends or the effect is cancelled by a new
            // key.
            scroll.animateScrollTo(scroll.maxValue)
        }
    }
}
