/*
 * Renders the premium membership entry point: a focusable pill-shaped top-bar action and a dialog
 * that shows the current membership and this device's credentials. Both read the entitlement state
 * from the controller provided through a composition local. The dialog also loads a device
 * identity from a store. Extension functions on the entitlement state turn its server tier and
 * active flags into the label, expiration and message text. Dates are formatted in the device
 * locale's medium style.
 */
package com.elvimex.tv.ui.xtream

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.backend.MacawDeviceIdentity
import com.elvimex.tv.data.backend.MacawDeviceIdentityStore
import com.elvimex.tv.entitlement.LocalMacawEntitlementController
import com.elvimex.tv.entitlement.MacawEntitlementState
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import java.text.DateFormat
import java.util.Date

@Composable
fun MacawPremiumTopAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The label is read from the controller's state on each recomposition, so the button text
    // follows entitlement changes without extra state here.
    val entitlementController = LocalMacawEntitlementController.current
    val actionLabel = entitlementController.state.premiumActionLabel
    // Local focus flag that drives the fill, border, text colour and the 4% enlargement.
    // onFocusChanged sits ahead of clickable in the chain so it sees the focus of the clickable's
    // own focus target.
    var focused by remember { mutableStateOf(false) }
    val containerColor = if (focused) MacawFocusSurface else MacawControlSurface
    val borderColor = if (focused) MacawFocusRing else MacawAmber
    // Clipping comes before clickable so the press indication stays inside the rounded shape. A
    // corner radius of 21dp is half the 42dp height, which gives fully round ends.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .scale(if (focused) 1.04f else 1f)
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .clickable(onClick = onClick)
            .background(containerColor)
            .border(2.dp, borderColor, RoundedCornerShape(21.dp))
            .padding(horizontal = 14.dp)
            .testTag("premium_top_action"),
        contentAlignment = Alignment.Center
    ) {
        MacawText(
            text = actionLabel,
            color = if (focused) MacawFocusContent else MacawAmber,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.7.sp,
            maxLines = 1
        )
    }
}

@Composable
fun PremiumPurchaseDialog(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val entitlementController = LocalMacawEntitlementController.current
    val entitlementState = entitlementController.state
    // Keyed on the context, so the identity is read or created once per context rather than on
    // every recomposition of the dialog.
    val deviceIdentity = remember(context) {
        MacawDeviceIdentityStore(context).loadOrCreate()
    }
    val closeFocusRequester = remember { FocusRequester() }
    // Move focus to the close button when the dialog opens.
    LaunchedEffect(Unit) {
        // Runs once after the first composition, when the requester has been attached to the CLOSE
        // action further down. A D-pad user then lands on CLOSE without having to navigate to it.
        closeFocusRequester.requestFocus()
    }
    MacawDialog(
        width = 620.dp,
        onDismiss = onDismiss,
        modifier = Modifier.testTag("premium_purchase_dialog")
    ) {
        MacawDialogHeader(title = "MACAW MEMBERSHIP")
        Spacer(modifier = Modifier.height(14.dp))
        MacawText(
            text = entitlementState.membershipDialogMessage(),
            color = MacawPaper,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        MacawText(
            text = "To activate Premium, go to license-portal.example, enter the MAC Address and Device Key below, then choose a One Year or Lifetime license. Restart Macaw after the purchase is confirmed.",
            color = MacawMuted,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
        Spacer(modifier = Modifier.height(18.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both cards use weight(1f), so they share the row width equally after the 12dp spacer
            // is taken out. The second row uses the same layout.
            PremiumDeviceCredential(
                title = "MEMBERSHIP",
                value = entitlementState.membershipTypeLabel(),
                modifier = Modifier
                    .weight(1f)
                    .testTag("premium_membership_type")
            )
            Spacer(modifier = Modifier.width(12.dp))
            PremiumDeviceCredential(
                title = "EXPIRATION",
                value = entitlementState.membershipExpirationLabel(),
                modifier = Modifier
                    .weight(1f)
                    .testTag("premium_membership_expiration")
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A null identifier or key is shown as the pending text instead of an empty card.
            PremiumDeviceCredential(
                title = "MAC ADDRESS",
                value = deviceIdentity.deviceId ?: "REGISTRATION PENDING",
                modifier = Modifier
                    .weight(1f)
                    .testTag("premium_device_id")
            )
            Spacer(modifier = Modifier.width(12.dp))
            PremiumDeviceCredential(
                title = "DEVICE KEY",
                value = deviceIdentity.deviceKey ?: "REGISTRATION PENDING",
                modifier = Modifier
                    .weight(1f)
                    .testTag("premium_device_key")
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        MacawText(
            text = "The license belongs to this Macaw device. Keep the Device Key private.",
            color = MacawAmber,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(20.dp))
        MacawDialogAction(
            label = "CLOSE",
            onClick = onDismiss,
            style = MacawDialogActionStyle.PRIMARY,
            focusRequester = closeFocusRequester,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("premium_purchase_close")
        )
    }
}

/**
 * Maps the server tier to a label, but a paid or trial tier only counts while its flag is active.
 * Example: tier "annual" with licenseActive false gives "MACAW FREE". An unrecognised tier with
 * licenseActive true gives "MACAW PREMIUM". The trial tier checks trialActive rather than
 * licenseActive.
 */
fun MacawEntitlementState.membershipTypeLabel(): String =
    when (serverTier) {
        "lifetime" -> if (licenseActive) "PREMIUM · LIFETIME" else "MACAW FREE"
        "annual" -> if (licenseActive) "PREMIUM · ONE YEAR" else "MACAW FREE"
        "trial" -> if (trialActive) "PREMIUM TRIAL" else "MACAW FREE"
        "not_started" -> "PREMIUM TRIAL READY"
        "free" -> "MACAW FREE"
        else -> if (licenseActive) "MACAW PREMIUM" else "MACAW FREE"
    }

/**
 * Branch order decides the result. An active trial is checked before any license, so tier "annual"
 * with trialActive true shows the trial end date rather than the license date. A tier such as
 * "free", or an unrecognised tier, falls through to "NOT APPLICABLE" even when a license is
 * active.
 */
fun MacawEntitlementState.membershipExpirationLabel(): String =
    when {
        serverTier == "not_started" -> "NOT STARTED"
        trialActive -> formatMembershipDate(trialEndsAtEpochMs)
        licenseActive && serverTier == "annual" ->
            formatMembershipDate(licenseEndsAtEpochMs)
        licenseActive && serverTier == "lifetime" -> "NEVER EXPIRES"
        else -> "NOT APPLICABLE"
    }

/**
 * Uses the same branch order as the expiration label, so the message and the EXPIRATION card
 * describe the same case. An inactive license, or an unrecognised tier, gets the free-tier text.
 */
private fun MacawEntitlementState.membershipDialogMessage(): String =
    when {
        serverTier == "not_started" ->
            "Your seven-day Macaw Premium trial begins when your first playlist is added successfully. This is separate from your playlist subscription and its expiration date."
        trialActive ->
            "Your Macaw Premium trial expires on ${formatMembershipDate(trialEndsAtEpochMs)}. This is separate from your playlist subscription. After the trial ends, Macaw switches to Macaw Free: your last active playlist remains available, while other playlists and Premium features become locked."
        licenseActive && serverTier == "annual" ->
            "Macaw Premium One Year is active on this device until ${formatMembershipDate(licenseEndsAtEpochMs)}."
        licenseActive && serverTier == "lifetime" ->
            "Macaw Premium Lifetime is active on this device and does not expire."
        else ->
            "This device is using Macaw Free. Your last active playlist remains available. Activate Premium to unlock all saved playlists and Premium features."
    }

/**
 * A null timestamp gives "NOT AVAILABLE" rather than a formatted epoch. Otherwise a new
 * medium-style formatter is built for each call, using the default locale and time zone, so the
 * day shown can shift with the device's zone.
 */
private fun formatMembershipDate(epochMillis: Long?): String =
    epochMillis
        ?.let {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))
        }
        ?: "NOT AVAILABLE"

/**
 * A rounded card with a small muted title centred above a larger value. It is used for both the
 * membership details and the device credentials.
 */
@Composable
private fun PremiumDeviceCredential(
    title: String,
    value: String,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MacawControlSurface)
            .border(1.dp, MacawBorder, RoundedCornerShape(12.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MacawText(
            text = title,
            color = MacawMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
        Spacer(modifier = Modifier.height(7.dp))
        // A single line keeps long identifiers and keys from growing the card's height. Text that
        // is too wide is cut off, as the shown arguments set no overflow rule.
        MacawText(
            text = value,
            color = MacawPaper,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.1.sp,
            maxLines = 1
        )
    }
}
