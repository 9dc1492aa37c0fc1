package com.elvimex.tv.ui.xtream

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

@Composable
fun DeviceSetupScreen(
    identity: MacawDeviceIdentity?,
    loading: Boolean,
    message: String?,
    isError: Boolean,
    onCheckAgain: () -> Unit,
    onAddManually: () -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These requesters are remembered so the same instances survive recomposition; the
    // focusProperties links below point at them by identity.
    val checkAgainFocus = remember { FocusRequester() }
    val manualFocus = remember { FocusRequester() }
    val signInFocus = remember { FocusRequester() }
    // Once the device is registered and idle, put focus on the check action.
    LaunchedEffect(identity?.deviceId, loading) {
        // This matches the check action's enabled rule (registered implies a non-null identity),
        // because a disabled clickable cannot take focus and the request would have nothing to
        // land on.
        if (identity?.registered == true && !loading) {
            // requestFocus throws if the requester is not yet attached to a composed node, so
            // runCatching keeps a too-early request from failing the effect.
            runCatching { checkAgainFocus.requestFocus() }
        }
    }
    Box(
        modifier = modifier.fillMaxSize().background(MacawInk).padding(34.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card spans 78% of the width left after the outer 34dp padding.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.78f)
                .clip(RoundedCornerShape(24.dp))
                .background(MacawContentSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 42.dp, vertical = 28.dp)
                .testTag("device_setup_screen"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.macaw_mark),
                    contentDescription = "Macaw logo",
                    modifier = Modifier.size(58.dp),
                )
                Spacer(Modifier.width(16.dp))
                MacawText("MACAW", color = MacawPaper, fontSize = 27.sp, fontWeight = FontWeight.Black, letterSpacing = 3.5.sp)
            }
            Spacer(Modifier.height(18.dp))
            MacawText("WELCOME TO MACAW", color = MacawPaper, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
            Spacer(Modifier.height(8.dp))
            MacawText(
                text = "Manage this device and add your playlists at tvportal.example",
                color = MacawMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both cards take weight 1f, so they split the row equally after the 18dp gap.
                DeviceCredentialCard(
                    label = "DEVICE ID",
                    value = identity?.deviceId ?: "REGISTERING…",
                    modifier = Modifier.weight(1f),
                    tag = "device_setup_id",
                )
                DeviceCredentialCard(
                    label = "DEVICE KEY",
                    value = identity?.deviceKey ?: "PLEASE WAIT…",
                    modifier = Modifier.weight(1f),
                    tag = "device_setup_key",
                )
            }
            Spacer(Modifier.height(18.dp))
            MacawText(
                text = "Your 7-day Premium trial begins when your first playlist is successfully added.",
                color = MacawAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            if (message != null) {
                Spacer(Modifier.height(10.dp))
                // Only the colour depends on isError; the message shows whenever it is non-null.
                MacawText(
                    text = message,
                    color = if (isError) Color(0xFFFF6B63) else MacawMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.testTag("device_setup_message"),
                )
            }
            Spacer(Modifier.height(22.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Needs a non-null identity but not registration, so a device can be checked again
                // before it is registered.
                DeviceSetupAction(
                    label = if (loading) "CHECKING" else "SET UP ONLINE / CHECK AGAIN",
                    enabled = identity != null && !loading,
                    requester = checkAgainFocus,
                    onClick = onCheckAgain,
                    tag = "device_setup_check_again",
                    isLoading = loading,
                    modifier = Modifier
                        .weight(1f)
                        .focusProperties { right = signInFocus },
                )
                DeviceSetupAction(
                    label = "SIGN IN",
                    enabled = identity?.registered == true && !loading,
                    requester = signInFocus,
                    onClick = onSignIn,
                    tag = "device_setup_sign_in",
                    modifier = Modifier
                        .weight(1f)
                        .focusProperties {
                            left = checkAgainFocus
                            down = manualFocus
                        },
                )
            }
            Spacer(Modifier.height(12.dp))
            // Manual setup only waits for loading to finish, so it works even while identity is
            // still null.
            DeviceSetupAction(
                label = "MANUAL SETUP",
                enabled = !loading,
                requester = manualFocus,
                onClick = onAddManually,
                tag = "device_setup_manual",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties { up = signInFocus },
            )
        }
    }
}

@Composable
private fun DeviceCredentialCard(
    label: String,
    value: String,
    modifier: Modifier,
    tag: String,
) {
    // The fixed 66dp height plus single-line ellipsis keeps a long value from changing the card
    // size or pushing the action row down.
    Column(
        modifier = modifier
            .height(66.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.055f))
            .border(1.dp, MacawBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 15.dp, vertical = 8.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.Center,
    ) {
        MacawText(label, color = MacawMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        MacawText(
            text = value,
            color = MacawPaper,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun DeviceSetupAction(
    label: String,
    enabled: Boolean,
    requester: FocusRequester,
    onClick: () -> Unit,
    modifier: Modifier,
    tag: String,
    isLoading: Boolean = false,
) {
    // Focus state is kept per button and only switches the background to amber and the label to
    // onSurface.
    var focused by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .height(36.dp)
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) MacawAmber else MacawPaper)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner appears only on the check action, which is the only caller that passes
        // isLoading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                color = scheme.onSurface,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        MacawText(
            text = label,
            color = if (focused) scheme.onSurface else MacawInk,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            letterSpacing = 0.8.sp,
        )
    }
}
