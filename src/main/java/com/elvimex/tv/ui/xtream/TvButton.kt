/*
 * Provides TV-styled input pieces: a modifier that records a text field's focus, a placeholder
 * overlay for an empty field, and a pill-shaped button whose colors animate with focus. The
 * modifier writes two caller-owned MutableState flags, so the caller reads them to style the field
 * or resume editing. The button keeps its focus flag locally and derives both colors from it
 * together with enabled and primary.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawPanelStrong

// Tracks focus of the text field; losing focus also ends editing and hides the keyboard.
private fun Modifier.onTvTextFieldFocusChanged(
    keyboardController: SoftwareKeyboardController?,
    focused: MutableState<Boolean>,
    active: MutableState<Boolean>,
): Modifier = onFocusChanged {
    // Updated on every focus event, gaining as well as losing, so it always mirrors the current
    // state.
    focused.value = it.isFocused
    if (!it.isFocused) {
        // With a null keyboardController only the editing flag is reset.
        active.value = false
        keyboardController?.hide()
    }
}
@Composable
private fun tvTextFieldContent(
    value: String,
    placeholder: String,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is drawn only while value is empty; innerTextField comes after it in the
        // same TopStart Box, so typed text takes its place.
        if (value.isEmpty()) {
            MacawText(
                text = placeholder,
                color = MacawMuted.copy(alpha = 0.68f),
                fontSize = 16.sp,
            )
        }
        innerTextField()
    }
}
@Composable
internal fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    // Branch order matters: disabled wins over focus, so enabled=false with focused=true still
    // gives MacawBorder, while an enabled focused or primary button gets MacawPaper.
    val background by animateColorAsState(
        targetValue = when {
            !enabled -> MacawBorder
            focused || primary -> MacawPaper
            else -> MacawPanelStrong
        },
        label = "buttonBackground",
    )
    // Ignores enabled, so a disabled primary button draws MacawInk text on MacawBorder.
    val foreground by animateColorAsState(
        targetValue = when {
            focused || primary -> MacawInk
            else -> MacawPaper
        },
        label = "buttonForeground",
    )
    // Clipping before clickable keeps the press indication inside the pill, and
    // RoundedCornerShape(50) rounds each corner by half the height. The border is always drawn
    // over the background, only transparent when unfocused.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(50))
            .clickable(enabled = enabled, onClick = onClick)
            .background(background)
            .border(
                width = 2.dp,
                color = if (focused) MacawAmber else Color.Transparent,
                shape = RoundedCornerShape(50),
            )
            .padding(horizontal = 24.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        MacawText(
            text = text,
            color = foreground,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.2.sp,
        )
    }
}
