package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

/**
 * Sign-in or account-creation form; the caller does the request and reports back through
 * isLoading, authMessage and isError.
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
    // These are held with remember, so they reset when this composable leaves the composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var createMode by remember { mutableStateOf(false) }
    val submitFocus = remember { FocusRequester() }
    val changeModeFocus = remember { FocusRequester() }
    // Submit needs no request in flight, a non-blank email and a password of at least 6
    // characters; "abc12" (5) keeps it disabled.
    val canSubmit = !isLoading && email.isNotBlank() && password.length >= 6

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MacawInk)
            .padding(34.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.58f)
                .clip(RoundedCornerShape(24.dp))
                .background(MacawContentSurface)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 46.dp, vertical = 32.dp)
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

            AccountTextField(
                label = "EMAIL",
                value = email,
                onValueChange = { email = it.trim() },
                keyboardType = KeyboardType.Email,
                tag = "account_email"
            )
            Spacer(Modifier.height(12.dp))
            AccountTextField(
                label = "PASSWORD",
                value = password,
                onValueChange = { password = it },
                keyboardType = KeyboardType.Password,
                tag = "account_password",
                isPassword = true
            )

            // The message and its spacer appear only when authMessage is non-null; isError
            // switches its colour from amber to red.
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

            DeviceSetupAction(
                label = when {
                    // The loading label takes precedence over the mode label.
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
            // Toggling is disabled while loading, so the mode cannot flip during a request.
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
            // BACK is disabled while loading, like the other actions.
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
