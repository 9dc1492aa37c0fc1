/*
 * A single-line text input built for remote-control navigation, with a visible label above a
 * bordered box. Two pieces of local state work together. Focus decides the highlight colour, and
 * an editing flag decides whether typing is accepted and when the software keyboard is shown.
 * Gaining focus turns editing on. Enter, centre or Tab presses toggle it, and Back or losing focus
 * turn it off. A launched effect shows the keyboard one frame after editing starts.
 */
package com.elvimex.tv.ui.xtream

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawAccentCyan
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawInputCursor
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

/**
 * The text is hoisted, so the field shows only what the caller passes back through onValueChange.
 * The caller's modifier is applied to the inner BasicTextField, not the outer Column, which always
 * fills the width. With isPassword set, characters are masked with PasswordVisualTransformation.
 */
@Composable
internal fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
) {
    // isFocused only picks the label and border colours. isEditing drives readOnly and the
    // keyboard. Both live in remember, so they reset if the field leaves composition.
    var isFocused by remember { mutableStateOf(false) }
    var isEditing by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Back is intercepted only while editing. The first press ends editing and hides the keyboard
    // but keeps focus on the field. A second press reaches the normal back handling, because the
    // handler is disabled by then.
    BackHandler(enabled = isEditing) {
        isEditing = false
        keyboardController?.hide()
    }

    // The effect is keyed on isEditing, so it restarts on every toggle. It acts only when the flag
    // becomes true. Hiding is done where the flag is cleared instead.
    LaunchedEffect(isEditing) {
        if (isEditing) {
            // Wait one frame so the field is ready before showing the keyboard.
            withFrameNanos { }
            keyboardController?.show()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MacawText(
            label,
            color = if (isFocused) MacawAmber else MacawMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.height(7.dp))

        // The cyan handle and selection colours are scoped to this field alone.
        CompositionLocalProvider(LocalTextSelectionColors provides TextSelectionColors(
            handleColor = MacawAccentCyan,
            backgroundColor = MacawAccentCyan.copy(alpha = 0.38f),
        )) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .onFocusChanged {
                    // Focusing the field starts editing at once, so navigating onto it brings up
                    // the keyboard. Losing focus both ends editing and hides the keyboard.
                    isFocused = it.isFocused
                    if (it.isFocused) {
                        isEditing = true
                    } else {
                        isEditing = false
                        keyboardController?.hide()
                    }
                }
                .onPreviewKeyEvent { event ->
                    when (event.key) {
                        // Only KeyDown is consumed, and the matching KeyUp passes through. For
                        // example, a centre press while editing sets the flag to false, which
                        // makes the field read-only. The next press makes it editable again. Tab
                        // is consumed too, so it never moves focus away from here.
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter, Key.Tab -> {
                            if (event.type == KeyEventType.KeyDown) {
                                if (isEditing) {
                                    isEditing = false
                                    true
                                } else {
                                    isEditing = true
                                    true
                                }
                            } else false
                        }
                        else -> false
                    }
                }
                .clip(RoundedCornerShape(10.dp))
                .background(MacawInk)
                .border(
                    width = 2.dp,
                    color = if (isFocused) MacawAmber else MacawBorder,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            readOnly = !isEditing,
            textStyle = TextStyle(color = MacawPaper, fontSize = 16.sp),
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(MacawInputCursor),
            decorationBox = { innerTextField ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder is drawn in the same Box beneath the inner text, so it
                        // sits where the text will go. The check uses the raw value, so a password
                        // field shows the placeholder only when nothing has been typed.
                        if (value.isEmpty()) {
                            MacawText(placeholder, color = MacawMuted, fontSize = 16.sp)
                        }
                        innerTextField()
                    }
                }
            },
        )
        }
    }
}
