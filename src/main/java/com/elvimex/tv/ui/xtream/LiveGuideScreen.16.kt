package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.ui.theme.LocalMacawLanguage
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlIcon
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.translateMacawOwnedText
import java.util.Locale

// Focusable settings button of the live guide: left moves focus to leftRequester,
// right is blocked, down calls onMoveDown. Shows a localized label beside its icon.
@Composable
private fun LiveGuideSettingsButton(
    focusRequester: FocusRequester,
    leftRequester: FocusRequester,
    onClick: () -> Unit,
    onMoveDown: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A single flag drives the surface, border, icon tint and label colour, and onFocusChanged
    // keeps it current.
    var focused by remember { mutableStateOf(false) }
    val language = LocalMacawLanguage.current
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (focused) MacawFocusSurface else MacawControlSurface)
            .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(7.dp))
            .focusRequester(focusRequester)
            .focusProperties {
                left = leftRequester
                // Cancel keeps focus on the button when right is pressed instead of searching for
                // a neighbour.
                right = FocusRequester.Cancel
            }
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Key-up events pass through untouched, so one press triggers onMoveDown only
                    // once.
                    false
                } else if (event.key == Key.DirectionDown) {
                    // Consumed in the preview pass, so the default downward focus search never
                    // runs and the caller alone decides where focus goes.
                    onMoveDown()
                    true
                } else {
                    // Other keys, including left and select, fall through to focusProperties and
                    // clickable.
                    false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .testTag("live_guide_settings_button"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description reuses the translated label, so screen readers announce the same
        // text that is shown.
        Image(
            painter = painterResource(id = R.drawable.ic_settings),
            contentDescription = translateMacawOwnedText("Live guide settings", language),
            modifier = Modifier.size(14.dp),
            colorFilter = ColorFilter.tint(if (focused) MacawFocusContent else MacawControlIcon)
        )
        Spacer(Modifier.width(7.dp))
        // Locale.ROOT makes the uppercasing independent of the device locale, e.g. a Turkish
        // locale would otherwise map "i" to a dotted capital.
        MacawText(
            text = translateMacawOwnedText("Live guide settings", language).uppercase(Locale.ROOT),
            color = if (focused) MacawFocusContent else MacawPaper,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp,
            maxLines = 1
        )
    }
}
