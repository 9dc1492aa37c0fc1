/*
 * Builds the Compose sign-in form for an Xtream account and a small card for showing one labelled
 * value. AccountSignInScreen keeps the username, password and HTTPS choice in its own remembered
 * state and shows the text fields through AccountTextField. It hands those values to the caller's
 * onSignIn only when the connect button is pressed. The caller sends back statusText, busy and
 * error as parameters, so this screen does no network work itself. Two FocusRequesters link the
 * connect button and the HTTPS toggle so up and down on a D-pad move between them.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPaper

/**
 * The typed credentials live only in this composable, so they are lost if it leaves the
 * composition, while progress and failure are shown purely from the caller's busy and error
 * values.
 */
@Composable
private fun AccountSignInScreen(
    code: String,
    statusText: String,
    busy: Boolean,
    error: String?,
    onSignIn: (username: String, password: String, useHttps: Boolean) -> Unit,
) {
    // Username starts empty and is trimmed only at submit time, so stray spaces stay visible while
    // typing but are not passed to onSignIn.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // HTTPS defaults to on and is passed unchanged as the third onSignIn argument.
    val useHttps = remember { mutableStateOf(true) }
    // Both requesters are remembered so the same instances survive recomposition; the button and
    // toggle refer to each other through them in focusProperties.
    val connectFocus = remember { FocusRequester() }
    val protocolFocus = remember { FocusRequester() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Width is a fraction of the screen taken from AppTokens; the same 18.dp shape is used for
        // clip and border so the outline follows the clipped corners.
        Column(
            modifier = Modifier
                .fillMaxWidth(AppTokens.DeviceSetupFormWidthFraction)
                .clip(RoundedCornerShape(18.dp))
                .background(MacawPanel)
                .border(1.dp, MacawBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 34.dp, vertical = 30.dp)
                .testTag(DEVICE_PAIR_SIGN_IN),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MacawText(
                "SIGN IN TO XTREAM",
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                color = MacawAmber,
                letterSpacing = 2.sp,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            // statusText is held to one line, so a long message is cut off instead of pushing the
            // form down.
            MacawText(
                statusText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                color = MacawPaper,
                maxLines = 1,
            )
            Spacer(Modifier.height(18.dp))

            AccountTextField(
                label = "USERNAME",
                value = username.value,
                onValueChange = { username.value = it },
                keyboardType = KeyboardType.Text,
                testTag = DEVICE_PAIR_USERNAME,
            )
            Spacer(Modifier.height(12.dp))
            // password = true only masks what is drawn; password.value still holds the raw text
            // that is submitted.
            AccountTextField(
                label = "PASSWORD",
                value = password.value,
                onValueChange = { password.value = it },
                keyboardType = KeyboardType.Password,
                testTag = DEVICE_PAIR_PASSWORD,
                password = true,
            )

            // The error line and its spacer are added only for a non-null error; an empty string
            // still reserves the spacer and a blank text slot.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                MacawText(
                    error,
                    color = Color(0xFFFF6B6B),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(18.dp))
            // While busy the button is disabled and shows a spinner, which blocks repeat
            // submissions. The username is trimmed but the password is not: " abc " typed in both
            // fields is sent as "abc" and " abc ".
            MacawPrimaryButton(
                text = if (busy) "CONNECTING..." else "CONNECT",
                onClick = { onSignIn(username.value.trim(), password.value, useHttps.value) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(connectFocus)
                    .focusProperties { down = protocolFocus }
                    .testTag(DEVICE_PAIR_CONNECT),
                enabled = !busy,
                leadingContent = if (busy) {
                    { CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MacawInk, strokeWidth = 2.dp) }
                } else {
                    null
                },
            )
            Spacer(Modifier.height(12.dp))
            HttpsToggle(
                checked = useHttps.value,
                onToggle = { useHttps.value = !useHttps.value },
                modifier = Modifier
                    .focusRequester(protocolFocus)
                    .focusProperties { up = connectFocus },
            )

            Spacer(Modifier.height(18.dp))
            // A 1.dp high full-width box acts as the divider between the form and the code
            // section.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MacawBorder),
            )
            Spacer(Modifier.height(14.dp))
            MacawText(
                "TRANSFER THIS DEVICE'S CODE TO DEVICE-LINK.EXAMPLE",
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                color = MacawMuted,
                letterSpacing = 1.6.sp,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            // code is shown on one line with wide letter spacing, so a long value is cut off
            // rather than wrapped.
            MacawText(
                code,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                color = MacawPaper,
                letterSpacing = 5.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * The caller owns value and must write updates back through onValueChange, or typing shows no
 * change; only the focus flag is local.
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
        // singleLine keeps the field to one line of text, and keyboardType only hints at which
        // soft keyboard to show.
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

/**
 * Display-only card with a label over a value and no state or focus handling; the caller's
 * modifier is applied first, so its size and placement take effect before the clip, border and
 * padding.
 */
@Composable
private fun DeviceCredentialCard(
    label: String,
    value: String,
    modifier: Modifier,
    testTag: String,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MacawControlSurface)
            .border(1.dp, MacawBorder, RoundedCornerShape(14.dp))
            .padding(18.dp)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacawText(
            label,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            color = MacawMuted,
            letterSpacing = 1.2.sp,
        )
        Spacer(Modifier.height(8.dp))
        MacawText(
            value,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            color = MacawPaper,
            letterSpacing = 1.5.sp,
        )
    }
}
