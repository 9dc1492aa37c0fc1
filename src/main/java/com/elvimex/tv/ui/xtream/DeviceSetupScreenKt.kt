package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.data.backend.DeviceOnboardingState
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawText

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
    // Remembered so the same requesters survive recomposition. The focus effect and the
    // cross-links in focusProperties depend on that.
    val firstFocus = remember { FocusRequester() }
    val secondFocus = remember { FocusRequester() }
    // Runs again for each new activation and whenever loading ends, putting focus back on the
    // first action. runCatching covers requestFocus throwing while the requester is not yet
    // attached to a node.
    LaunchedEffect(onboarding.activationId, loading) {
        if (!loading) runCatching { firstFocus.requestFocus() }
    }

    // A null proposed email switches the whole screen to link mode. The description, the email
    // card, both labels and both click handlers branch on it.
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
            // While loading, both actions are disabled and this label reads "CONFIRMING..." in
            // either mode. With no proposed email, this primary action calls onUseDifferentEmail,
            // and onConfirmEmail is never reachable.
            DeviceSetupAction(
                text = if (loading) "CONFIRMING..." else if (proposed != null) "YES, USE THIS EMAIL" else "SIGN IN OR CREATE ACCOUNT",
                enabled = !loading,
                requester = firstFocus,
                onClick = if (proposed != null) onConfirmEmail else onUseDifferentEmail,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties { right = secondFocus },
                testTag = "license_confirm_owner"
            )
            Spacer(Modifier.height(12.dp))
            DeviceSetupAction(
                text = if (proposed != null) "NO, USE A DIFFERENT EMAIL" else "CHECK AGAIN",
                enabled = !loading,
                requester = secondFocus,
                onClick = if (proposed != null) onUseDifferentEmail else onCheckAgain,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusProperties { left = firstFocus },
                testTag = "license_change_owner"
            )
        }
    }
}
