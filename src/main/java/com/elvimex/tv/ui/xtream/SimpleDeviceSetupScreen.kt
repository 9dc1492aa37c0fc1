/*
 * Draws the full-screen device setup card for a TV layout, showing this device's identity, a
 * membership message, an optional status line and two actions. The caller supplies the identity,
 * the loading and error flags and both callbacks. The membership text comes from the entitlement
 * controller in the composition locals. Both buttons are built by SimpleSetupAction, which keeps
 * its own focus flag, and its label plus an optional spinner come from DeviceSetupActionContent.
 * When the device is registered and no check is running, the screen moves focus to the check-again
 * button so a remote can act on it at once.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvimex.tv.R
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

@Composable
fun SimpleDeviceSetupScreen(
    identity: MacawDeviceIdentity?,
    loading: Boolean,
    detail: String?,
    isError: Boolean,
    onCheckAgain: () -> Unit,
    onManualSetup: () -> Unit
) {
    // Read from the composition local, so this screen redraws from whatever state the surrounding
    // entitlement controller exposes, not from a parameter.
    val entitlementState = LocalMacawEntitlementController.current.state
    // Branches are tried in order, so loading hides every entitlement state and an active license
    // wins over an active trial even if both flags are set.
    val membershipMessage = when {
        loading -> "Checking your Macaw account…"
        entitlementState.licenseActive -> "Macaw Premium is active on this device."
        entitlementState.trialActive -> {
            // The unit is singular only for exactly 1, so 1 gives "1 day remaining" while 0 or 3
            // give "0 days" and "3 days".
            val daysRemaining = entitlementState.trialDaysRemaining
            "Your Premium trial is active. $daysRemaining ${if (daysRemaining == 1) "day" else "days"} remaining."
        }
        entitlementState.serverTier == "not_started" ->
            "Your 7-day Premium trial begins after the first playlist is added. Macaw Free remains available after the trial."
        // Reached only when no license or trial is active and the server tier is not
        // "not_started", so the backend confirmed a free device.
        entitlementState.verifiedByBackend ->
            "This device is using Macaw Free. Premium can be activated at setup-portal.example."
        else -> "Macaw will confirm this device's membership when you check again."
    }
    // Remembered so the same requesters survive recomposition; the focus links between the two
    // buttons and the auto-focus effect all point at these instances.
    val checkAgainFocusRequester = remember { FocusRequester() }
    val manualSetupFocusRequester = remember { FocusRequester() }

    // Keyed on device id and loading, so the effect reruns when an identity first arrives, when it
    // changes, or when a check starts or finishes.
    LaunchedEffect(identity?.deviceId, loading) {
        // Matches the enabled rule of the check-again button, so focus is only moved onto a button
        // that can be clicked.
        if (identity?.registered == true && !loading) {
            // Any exception thrown by requestFocus, for example before the requester is attached,
            // is discarded so the effect cannot crash the screen.
            runCatching { checkAgainFocusRequester.requestFocus() }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MacawInk)
            .padding(34.dp),
        contentAlignment = Alignment.Center
    ) {
        // Takes 78% of the padded width and centres its children; the rounded shape is applied to
        // clipping and border separately so both follow the same corners.
        Column(
            Modifier
                .fillMaxWidth(0.78f)
                .clip(RoundedCornerShape(24.dp))
                .background(MacawContentSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 42.dp, vertical = 28.dp)
                .testTag("device_setup_screen"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painterResource(R.drawable.macaw_mark),
                    contentDescription = "Macaw logo",
                    modifier = Modifier.size(58.dp)
                    )
                Spacer(Modifier.width(16.dp))
                MacawText(
                    "MACAW",
                    color = MacawPaper,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 3.5.sp
                )
            }
            Spacer(Modifier.height(18.dp))
            MacawText(
                "WELCOME TO MACAW",
                color = MacawPaper,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
            MacawText(
                text = "Manage playlists at setup-portal.example",
                color = MacawMuted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(24.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With a null identity both cards show waiting text instead of values; equal
                // weights split the row evenly after the 18 dp gap.
                SimpleCredential(
                    label = "MAC ADDRESS",
                    value = identity?.deviceId ?: "REGISTERING…",
                    modifier = Modifier.weight(1f),
                    testTag = "device_setup_id"
                )
                SimpleCredential(
                    label = "DEVICE KEY",
                    value = identity?.deviceKey ?: "PLEASE WAIT…",
                    modifier = Modifier.weight(1f),
                    testTag = "device_setup_key"
                )
            }
            Spacer(Modifier.height(16.dp))
            MacawText(
                text = membershipMessage,
                color = MacawAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("device_setup_membership_message")
            )
            // The status line and its spacer appear only when detail is non-null; isError switches
            // it from the muted colour to a fixed red.
            detail?.let {
                Spacer(Modifier.height(10.dp))
                MacawText(
                    text = it,
                    color = if (isError) Color(0xFFFF6B63) else MacawMuted,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(22.dp))
            // Enabled only for a registered identity with no check in progress; while loading, the
            // label changes and the spinner is shown inside the button.
            SimpleSetupAction(
                label = if (loading) "CHECKING" else "SET UP ONLINE / CHECK AGAIN",
                enabled = identity?.registered == true && !loading,
                onClick = onCheckAgain,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(checkAgainFocusRequester)
                    .focusProperties { down = manualSetupFocusRequester },
                testTag = "device_setup_check_again",
                loading = loading
            )
            Spacer(Modifier.height(12.dp))
            // Stays usable when the device is unregistered or identity is null, so the user always
            // has a path out while no check is running.
            SimpleSetupAction(
                label = "MANUAL SETUP",
                enabled = !loading,
                onClick = onManualSetup,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(manualSetupFocusRequester)
                    .focusProperties { up = checkAgainFocusRequester },
                testTag = "device_setup_manual"
            )
        }
    }
}

/**
 * Draws one labelled value card; the caller's modifier comes first so the row weight applies
 * before clipping, background and padding.
 */
@Composable
private fun SimpleCredential(
    label: String,
    value: String,
    modifier: Modifier,
    testTag: String
) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MacawControlSurface)
            .border(1.dp, MacawBorder, RoundedCornerShape(14.dp))
            .padding(18.dp)
            .testTag(testTag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MacawText(
            label,
            color = MacawMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(8.dp))
        MacawText(
            value,
            color = MacawPaper,
            fontSize = 19.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.2.sp
        )
    }
}

/**
 * Draws a focusable button whose background, border and text colour follow its own focus flag,
 * which onFocusChanged updates.
 */
@Composable
private fun SimpleSetupAction(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    testTag: String,
    loading: Boolean = false
) {
    // Local to each button and not hoisted, so the parent cannot see which button is focused.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .height(50.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawControlSurface)
            .border(
                width = 2.dp,
                color = if (focused) MacawFocusRing else MacawBorder,
                shape = RoundedCornerShape(12.dp)
            )
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        // Focus takes priority over everything. A disabled button is muted only when not loading,
        // so the check button keeps full colour during a check even though it is disabled.
        val color = when {
            focused -> MacawFocusContent
            !enabled && !loading -> MacawMuted
            else -> MacawPaper
        }
        DeviceSetupActionContent(label = label, loading = loading, color = color)
    }
}

/**
 * Public row of label text followed, only when loading, by a 9 dp gap and the spinner; the caller
 * picks the text colour.
 */
@Composable
fun DeviceSetupActionContent(
    label: String,
    loading: Boolean,
    color: Color
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MacawText(
            label,
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
        if (loading) {
            Spacer(Modifier.width(9.dp))
            DeviceSetupCheckingSpinner()
        }
    }
}

/**
 * Draws a 15 dp ring with a rotating amber arc, used as the busy marker.
 */
@Composable
private fun DeviceSetupCheckingSpinner() {
    val infinite = rememberInfiniteTransition(label = "deviceSetupChecking")
    // Linear 0 to 360 over 850 ms and restarted each cycle, so the arc turns at a steady rate of
    // about 424 degrees per second.
    val rotation by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(850, easing = LinearEasing)),
        label = "deviceSetupCheckingRotation"
    )
    // Colour getters are composable, so they are read here rather than inside the draw lambda.
    val trackColor = MacawBorder
    val arcColor = MacawAmber
    Canvas(
        Modifier
            .size(15.dp)
            .testTag("device_setup_checking_spinner")
    ) {
        // The full grey circle is drawn first so the coloured arc paints over it.
        drawArc(
            color = trackColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            style = Stroke(width = 2.dp.toPx())
        )
        // Starts at the current rotation and covers 105 degrees, so at rotation 300 it spans 300
        // to 405, wrapping past the top of the circle.
        drawArc(
            color = arcColor,
            startAngle = rotation,
            sweepAngle = 105f,
            useCenter = false,
            style = Stroke(width = 2.dp.toPx())
        )
    }
}
