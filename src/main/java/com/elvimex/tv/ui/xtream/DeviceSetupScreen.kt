/*
 * Draws the onboarding and account screens for a device: a setup card with the device id and key,
 * an account device chooser with restore and transfer confirmations, an email and password form,
 * and a license ownership prompt. Each screen only renders the values passed in and reports
 * choices through callback lambdas. Local UI state such as focus flags, form text, the sign-in
 * mode and pending confirmation targets is remembered inside the composables. Two button styles
 * are shared: DeviceSetupAction takes a FocusRequester so screens can link directional neighbours
 * and move focus to it, while SimpleFocusableAction has no requester and relies on default focus
 * search. DeviceCredentialCard shows a label over a one-line value on both the setup and ownership
 * screens.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.backend.AccountLicenseSeatSummary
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.data.backend.AccountDeviceContext
import com.elvimex.tv.data.backend.AccountDeviceSummary
import com.elvimex.tv.data.backend.DeviceOnboardingState
import com.elvimex.tv.data.backend.MacawDeviceIdentity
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

/**
 * Setup card for the current device, driven entirely by identity, loading and message. The buttons
 * are enabled in steps: check-again needs a non-null identity and no load running, sign-in also
 * needs identity.registered == true, and manual setup needs only loading to be false. For example,
 * with an identity that is present but unregistered and loading false, check-again and manual
 * setup are enabled and sign-in is disabled.
 */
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
    // One requester per button. They are remembered so that the same objects survive
    // recomposition, which the focusProperties links below and the focus effect depend on.
    val checkAgainFocus = remember { FocusRequester() }
    val manualFocus = remember { FocusRequester() }
    val signInFocus = remember { FocusRequester() }
    // Once the device is registered and idle, put focus on the check action.
    LaunchedEffect(identity?.deviceId, loading) {
        if (identity?.registered == true && !loading) {
            // The effect restarts when the device id or the loading flag changes, so focus moves
            // to check-again again after each finished check. runCatching absorbs the exception
            // requestFocus throws when the requester cannot take focus at that moment.
            runCatching { checkAgainFocus.requestFocus() }
        }
    }
    Box(
        modifier = modifier.fillMaxSize().background(MacawInk).padding(34.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 78% of the available width. clip comes before background so the fill
        // follows the 24dp corners, and the border is drawn with the same shape.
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
                // The two cards split the row equally through weight(1f). While identity is null
                // they show waiting text instead of an id and a key.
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
            // The message row is shown only when a message is passed. isError selects the red
            // colour; otherwise the text is muted.
            if (message != null) {
                Spacer(Modifier.height(10.dp))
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
                // This is the only button here that passes isLoading, so only it shows a spinner
                // and the CHECKING label while a check runs.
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
                // Right from check-again and left from here form a pair, down leads to manual
                // setup, and manual setup's up returns here. Together these explicit links connect
                // all three buttons instead of leaving them to default focus search.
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
            // Manual setup does not depend on identity at all, so it stays usable before
            // registration has produced an id.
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

/**
 * One labelled value box with a fixed 66dp height. The value is kept to one line and cut with an
 * ellipsis, so a long id or email never makes the card taller.
 */
@Composable
private fun DeviceCredentialCard(
    label: String,
    value: String,
    modifier: Modifier,
    tag: String,
) {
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
        // The monospace font gives every character the same width, which keeps ids and keys evenly
        // spaced.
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

/**
 * Button shared by the setup, sign-in and ownership screens. The caller's modifier comes first in
 * the chain, so the weight and focusProperties set by the caller apply ahead of this button's own
 * height and focus wiring.
 */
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
    // the focus content colour.
    var focused by remember { mutableStateOf(false) }
    // focusRequester and onFocusChanged sit before clickable, which supplies the focus target, so
    // both the requester and the observer see this button. clip precedes background so the amber
    // or paper fill keeps its 8dp corners. enabled only gates clickable; the colours do not change
    // when the button is disabled.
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
        // In the loading state a 13dp spinner and an 8dp gap are drawn before the label, and the
        // centred arrangement keeps the two as one centred group.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                color = MacawFocusContent,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        // The label colour follows focus only: the focus content colour on amber, ink on paper.
        MacawText(
            text = label,
            color = if (focused) MacawFocusContent else MacawInk,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            letterSpacing = 0.8.sp,
        )
    }
}

// Account device chooser: a header, the restore and transfer confirmation
// panels for the selected device, and the list of devices on the account.
@Composable
fun AccountDeviceChooserScreen(
    context: AccountDeviceContext, busy: Boolean, message: String?, messageIsError: Boolean, onRestore: (String) -> Unit, onTransfer: (String) -> Unit,
    onActivateAvailableSeat: (String) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier,
) {
    // A non-null value opens the matching confirmation panel below. Both states are also handed to
    // the device list builder, and the panels reset them to null on confirm or cancel.
    val transferTarget = remember { mutableStateOf<AccountDeviceSummary?>(null) }
    val restoreTarget = remember { mutableStateOf<AccountDeviceSummary?>(null) }

    Box(modifier = modifier.fillMaxSize().background(MacawInk).padding(28.dp), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxWidth(0.86f).fillMaxSize(0.9f).clip(RoundedCornerShape(24.dp)).background(MacawContentSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp)).padding(28.dp).testTag("account_device_chooser"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(R.drawable.macaw_mark), contentDescription = "Macaw logo", modifier = Modifier.size(52.dp))
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    MacawText("CHOOSE YOUR MACAW DEVICE", color = MacawPaper, fontSize = 21.sp, fontWeight = FontWeight.Black)
                    MacawText(context.email, color = MacawMuted, fontSize = 12.sp)
                }
                // BACK is clickable text that is disabled while busy, so it cannot be used while a
                // request is in progress.
                MacawText("BACK", color = MacawMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(enabled = !busy, onClick = onBack).padding(10.dp))
            }
            Spacer(Modifier.height(16.dp))
            MacawText(
                "Restore keeps the same device and replaces its old installation. Transfer moves Premium while the old device returns to Macaw Free.",
                color = MacawMuted, fontSize = 12.sp,
            )
            // Non-error messages are amber here, unlike the muted colour used on the setup screen.
            message?.let {
                Spacer(Modifier.height(10.dp)); MacawText(it, color = if (messageIsError) Color(0xFFFF6B63) else MacawAmber, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("account_device_message"))
            }
            restoreTarget.value?.let { target ->
                Spacer(Modifier.height(12.dp))
                // The panel style depends on target.premium: a premium device gets an amber border
                // and title, and a free device gets an orange one with a warning that restoring
                // keeps it on the free tier. The device name falls back to deviceId when it is
                // absent.
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MacawControlSurface).border(2.dp, if (target.premium) MacawAmber else Color(0xFFFFA65C), RoundedCornerShape(14.dp)).padding(16.dp)) {
                    MacawText(if (target.premium) "RESTORE PREMIUM DEVICE?" else "RESTORE AS MACAW FREE?", color = if (target.premium) MacawAmber else Color(0xFFFFA65C), fontSize = 14.sp, fontWeight = FontWeight.Black)
                    MacawText(
                        if (target.premium) "This replaces the previous installation of ${target.name ?: target.deviceId}. Its Premium seat and playlists remain attached."
                        else "${target.name ?: target.deviceId} has no Premium seat. Restoring it will remain Macaw Free. To keep Premium, choose a device marked PREMIUM instead.",
                        color = MacawPaper, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // The target is cleared before the callback runs, so the panel closes on
                        // the next recomposition whatever onRestore does.
                        SimpleFocusableAction(if (target.premium) "CONFIRM PREMIUM RESTORE" else "RESTORE FREE DEVICE", !busy, Modifier.weight(1f)) {
                            restoreTarget.value = null
                            onRestore(target.deviceId)
                        }
                        // Cancel only clears the target; no callback is called.
                        SimpleFocusableAction("CANCEL", !busy, Modifier.weight(1f)) { restoreTarget.value = null }
                    }
                }
            }
            // The transfer panel follows the same pattern as restore, with a single amber style
            // and the same fallback from name to deviceId.
            transferTarget.value?.let { target ->
                Spacer(Modifier.height(12.dp))
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MacawControlSurface).border(2.dp, MacawAmber, RoundedCornerShape(14.dp)).padding(16.dp)) {
                    MacawText("TRANSFER PREMIUM?", color = MacawAmber, fontSize = 14.sp, fontWeight = FontWeight.Black)
                    MacawText(
                        "Premium will be disabled on ${target.name ?: target.deviceId}. That device will continue in Macaw Free.",
                        color = MacawPaper, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // As with restore, the target is cleared first and then only the device id
                        // is passed on.
                        SimpleFocusableAction("CONFIRM TRANSFER", !busy, Modifier.weight(1f)) {
                            transferTarget.value = null
                            onTransfer(target.deviceId)
                        }
                        SimpleFocusableAction("CANCEL", !busy, Modifier.weight(1f)) { transferTarget.value = null }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // The list takes the remaining height through weight(1f), so the header, message and
            // confirmation panels stay in place while only the devices and seats scroll.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                buildDeviceList(context, busy, restoreTarget, transferTarget, onActivateAvailableSeat, this)
            }
        }
    }
}

// The chooser's list: one card per account device (or the empty note), then the available seats.
private fun buildDeviceList(
    context: AccountDeviceContext,
    busy: Boolean,
    restoreTarget: MutableState<AccountDeviceSummary?>,
    transferTarget: MutableState<AccountDeviceSummary?>,
    onActivateAvailableSeat: (String) -> Unit,
    scope: LazyListScope,
) {
    // Items are emitted in a fixed order: devices, then the empty note when there are no devices,
    // then the available seats. The content for each item comes from AccountDeviceItemContent and
    // SeatItemContent, which are built from the lists and called with the item scope and an index.
    val devices = context.devices
    val deviceContent = AccountDeviceItemContent(devices, busy, restoreTarget, transferTarget)
    // Device items get no key, so the lazy list identifies them by position.
    scope.items(devices.size) { index -> deviceContent(this, index) }
    if (devices.isEmpty()) {
        // For example, zero devices and two seats give three items: the empty note followed by
        // both seats.
        scope.item(content = DeviceSetupListItems.noLinkedDevicesItem)
    }
    val seats = context.availableSeats
    val seatContent = SeatItemContent(seats, busy, onActivateAvailableSeat)
    // Each seat's key is "seat-" followed by its id, so seat ids must be unique, because a lazy
    // list rejects a key that is used twice. The content type lookup returns null for every seat.
    scope.items(
        seats.size,
        key = SeatKeyLookup({ seat: AccountLicenseSeatSummary -> "seat-${seat.id}" }, seats),
        contentType = SeatContentTypeLookup({ _: AccountLicenseSeatSummary -> null }, seats),
    ) { index -> seatContent(this, index) }
}

// Card for one device on the account: name, id/platform/tier line, premium badge,
// and the restore action plus an optional transfer action.
@Composable
internal fun AccountDeviceCard(
    summary: AccountDeviceSummary,
    enabled: Boolean,
    onRestore: () -> Unit,
    onTransfer: (() -> Unit)?,
) {
    // Card for one device summary. The caller decides whether transfer is offered by passing
    // onTransfer or null, and enabled gates both buttons in the same way.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MacawControlSurface)
            .border(1.dp, MacawBorder, RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                MacawText(
                    text = summary.name ?: summary.deviceId,
                    color = MacawPaper,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                )
                // Joins the id, the platform and the upper-cased tier with spaced bullets. For
                // example, id "A1", platform "android" and tier "free" give "A1  •  android  •
                // FREE".
                MacawText(
                    text = "${summary.deviceId}  •  ${summary.platform}  •  ${summary.tier.uppercase()}",
                    color = MacawMuted,
                    fontSize = 11.sp,
                )
            }
            // The badge appears only for premium devices; free devices show nothing in its place.
            if (summary.premium) {
                MacawText(
                    text = "PREMIUM",
                    color = MacawAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SimpleFocusableAction(
                label = if (summary.premium) "RESTORE PREMIUM DEVICE" else "RESTORE AS MACAW FREE",
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onRestore,
            )
            // When onTransfer is null only the restore button is drawn, and with weight(1f) it
            // then fills the row by itself.
            if (onTransfer != null) {
                SimpleFocusableAction(
                    label = "TRANSFER PREMIUM TO NEW DEVICE",
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    onClick = onTransfer,
                )
            }
        }
    }
}

/**
 * Button with no FocusRequester, so callers cannot target it with focusProperties links or request
 * focus for it. Focus raises its scale to 1.01 and changes its surface, border and label colours.
 */
@Composable
internal fun SimpleFocusableAction(
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable so it observes the focus target that clickable adds.
    // clip comes before clickable and the fills, so all of them keep the 10dp corners.
    Box(
        modifier = modifier
            .height(46.dp)
            .onFocusChanged { focused = it.isFocused }
            .scale(if (focused) 1.01f else 1f)
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .background(if (focused) MacawFocusSurface else MacawContentSurface)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Focus takes precedence for the label colour: the focus content colour when focused,
        // otherwise paper when enabled and muted when disabled.
        MacawText(
            label,
            color = if (focused) MacawFocusContent else if (enabled) MacawPaper else MacawMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Helper for a focusProperties block that sets only the down neighbour and leaves the other
 * directions as they are.
 */
fun FocusProperties.setFocusDownTarget(requester: FocusRequester) {
    down = requester
}

/**
 * Helper for a focusProperties block that sets only the up neighbour and leaves the other
 * directions as they are.
 */
fun FocusProperties.setFocusUpTarget(requester: FocusRequester) {
    up = requester
}

/**
 * Email and password form that switches between signing in and creating an account. The entered
 * text and the mode are local state, and they leave this screen only through onSubmit, together
 * with the createAccount flag taken from the current mode. isLoading disables every control and
 * relabels the submit button.
 */
@Composable
fun AccountSignInScreen(
    isLoading: Boolean,
    authMessage: String?,
    isError: Boolean,
    onSubmit: (email: String, password: String, createAccount: Boolean) -> Unit,
    onBack: () -> Unit,
    subtitle: String = "Your verified account protects this license and lets you recover it on another installation.",
    modifier: Modifier = Modifier
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // false means sign-in mode; the mode button flips it, and it decides the title, the submit
    // label and the flag sent to onSubmit.
    var createMode by remember { mutableStateOf(false) }
    val submitFocus = remember { FocusRequester() }
    val changeModeFocus = remember { FocusRequester() }
    // The form can be submitted only when not loading, with any non-blank email and a password of
    // at least 6 characters. For example, a 6-character password enables submit and a 5-character
    // one keeps it disabled. No other check is made on the email format.
    val canSubmit = !isLoading && email.isNotBlank() && password.length >= 6
    // The card scrolls on a short screen; a message that appears is scrolled into view with the
    // actions below it.
    val cardScroll = rememberScrollState()
    ScrollToEndWhenShown(cardScroll, authMessage)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MacawInk)
            .padding(34.dp),
        contentAlignment = Alignment.Center
    ) {
        // clip comes before background so the fill keeps the card's corners. verticalScroll comes
        // after padding, so the padding stays fixed while the content scrolls inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.58f)
                .clip(RoundedCornerShape(24.dp))
                .background(MacawContentSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 46.dp, vertical = 32.dp)
                .verticalScroll(cardScroll)
                .testTag("account_sign_in_screen"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Image(
                painter = painterResource(R.drawable.macaw_mark),
                contentDescription = "Macaw logo",
                modifier = Modifier.size(62.dp)
            )
            Spacer(Modifier.height(14.dp))
            MacawText(
                if (createMode) "CREATE MACAW ACCOUNT" else "SIGN IN TO MACAW",
                color = MacawPaper,
                fontSize = 21.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(8.dp))
            MacawText(
                subtitle,
                color = MacawMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))

            // Every edit is trimmed, so leading and trailing spaces never reach state; a space
            // typed at the end disappears at once. The password is stored untouched, so its spaces
            // count towards the 6 characters.
            AccountTextField(
                label = "EMAIL",
                value = email,
                onValueChange = { email = it.trim() },
                keyboardType = KeyboardType.Email,
                testTag = "account_email"
            )
            Spacer(Modifier.height(12.dp))
            AccountTextField(
                label = "PASSWORD",
                value = password,
                onValueChange = { password = it },
                keyboardType = KeyboardType.Password,
                testTag = "account_password",
                password = true
            )

            if (authMessage != null) {
                Spacer(Modifier.height(12.dp))
                MacawText(
                    authMessage,
                    modifier = Modifier.testTag("account_auth_message"),
                    color = if (isError) Color(0xFFFF6B63) else MacawAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(20.dp))

            // Loading takes priority for the label, then the mode. Down from here leads to the
            // mode button, whose up returns here.
            DeviceSetupAction(
                label = when {
                    isLoading -> "PLEASE WAIT..."
                    createMode -> "CREATE ACCOUNT"
                    else -> "SIGN IN AND PROTECT LICENSE"
                },
                enabled = canSubmit,
                onClick = { onSubmit(email, password, createMode) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties { down = changeModeFocus },
                tag = "account_submit",
                requester = submitFocus
            )
            Spacer(Modifier.height(10.dp))
            // Switching the mode only flips createMode, so the entered email and password are
            // kept. This button needs only loading to be false, even when the fields are empty.
            DeviceSetupAction(
                label = if (createMode) "ALREADY HAVE AN ACCOUNT? SIGN IN" else "CREATE A NEW ACCOUNT",
                enabled = !isLoading,
                onClick = { createMode = !createMode },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties { up = submitFocus },
                tag = "account_change_mode",
                requester = changeModeFocus
            )
            Spacer(Modifier.height(8.dp))
            // BACK is disabled while loading, like the other controls.
            MacawText(
                "BACK",
                modifier = Modifier
                    .clickable(enabled = !isLoading, onClick = onBack)
                    .padding(8.dp),
                color = MacawMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Single-line labelled field whose border colour follows focus through local state. password=true
 * masks the characters with PasswordVisualTransformation, and keyboardType only sets the kind of
 * keyboard requested.
 */
@Composable
private fun AccountTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    testTag: String,
    password: Boolean = false,
) {
    val focused = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        MacawText(
            label,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            color = MacawMuted,
        )
        Spacer(Modifier.height(6.dp))
        // The field is controlled by its caller: it shows whatever value is passed back, so a
        // change the handler makes, such as trimming the email, appears immediately.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(
                color = MacawPaper,
                fontSize = 15.sp,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(MacawAmber),
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .onFocusChanged { focused.value = it.isFocused }
                .clip(RoundedCornerShape(12.dp))
                .background(MacawControlSurface)
                .border(
                    width = 2.dp,
                    color = if (focused.value) MacawFocusRing else MacawBorder,
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .testTag(testTag),
        )
    }
}

// Asks the user to confirm the proposed recovery email of an activated license,
// or to link the license to an account when no email is proposed.
@Composable
fun LicenseOwnershipScreen(
    onboarding: DeviceOnboardingState,
    loading: Boolean,
    message: String?,
    isError: Boolean,
    onConfirmEmail: () -> Unit,
    onUseDifferentEmail: () -> Unit,
    onCheckAgain: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Requesters for the two stacked buttons. The first one also receives the initial focus.
    val firstFocus = remember { FocusRequester() }
    val secondFocus = remember { FocusRequester() }
    // The effect is keyed on the activation id and on loading, so a new activation or a finished
    // load moves focus back to the first button. Unlike the setup screen, there is no registration
    // condition.
    LaunchedEffect(onboarding.activationId, loading) {
        if (!loading) runCatching { firstFocus.requestFocus() }
    }

    // Whether a masked email is proposed decides the whole flow. With one, the buttons confirm it
    // or switch to a different email. Without one, the first button calls onUseDifferentEmail and
    // the second calls onCheckAgain. onConfirmEmail can be reached only when an email is proposed,
    // and onCheckAgain only when none is.
    val proposed = onboarding.maskedProposedEmail
    Box(
        modifier
            .fillMaxSize()
            .background(MacawInk)
            .padding(34.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .fillMaxWidth(0.68f)
                .clip(RoundedCornerShape(24.dp))
                .background(MacawContentSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 46.dp, vertical = 34.dp)
                .testTag("license_ownership_screen"),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.macaw_mark), "Macaw logo", Modifier.size(70.dp))
            Spacer(Modifier.height(18.dp))
            MacawText("MACAW PREMIUM ACTIVATED", color = MacawAmber, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(12.dp))
            MacawText(
                if (proposed != null) "Confirm the email that will protect and recover this license."
                else "This license was activated without a customer account. Link it to your email so it can be recovered.",
                color = MacawMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            // Shown in the credential card, so a long masked email is cut to one line.
            if (proposed != null) {
                Spacer(Modifier.height(18.dp))
                DeviceCredentialCard("RECOVERY EMAIL", proposed, Modifier.fillMaxWidth(), "license_proposed_email")
            }
            if (message != null) {
                Spacer(Modifier.height(12.dp))
                MacawText(
                    message,
                    Modifier.testTag("license_ownership_message"),
                    color = if (isError) androidx.compose.ui.graphics.Color(0xFFFF6B63) else MacawMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(24.dp))
            // Loading takes priority for the label, so "CONFIRMING..." also appears in the flow
            // without a proposed email. After that, the proposed email decides the label and the
            // callback.
            DeviceSetupAction(
                label = if (loading) "CONFIRMING..." else if (proposed != null) "YES, USE THIS EMAIL" else "SIGN IN OR CREATE ACCOUNT",
                enabled = !loading,
                requester = firstFocus,
                onClick = if (proposed != null) onConfirmEmail else onUseDifferentEmail,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties { right = secondFocus },
                tag = "license_confirm_owner"
            )
            Spacer(Modifier.height(12.dp))
            // The buttons are stacked vertically but linked with right and left; up and down use
            // default focus search.
            DeviceSetupAction(
                label = if (proposed != null) "NO, USE A DIFFERENT EMAIL" else "CHECK AGAIN",
                enabled = !loading,
                requester = secondFocus,
                onClick = if (proposed != null) onUseDifferentEmail else onCheckAgain,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties { left = firstFocus },
                tag = "license_change_owner"
            )
        }
    }
}
