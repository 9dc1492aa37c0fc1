package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanelStrong

// Narrow focusable button used for reordering: it reports focus, turns directional
// key presses into move callbacks and highlights itself when selected or focused.
@Composable
private fun GuideReorderButton(
    enabled: Boolean,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    consumeInitialUpRepeat: Boolean,
    modifier: Modifier = Modifier,
) {
    // Local focus state lets the button highlight while focused even when not enabled.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .width(29.dp)
            .fillMaxHeight()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // All four directions are consumed, so the D-pad never moves focus from here.
                // Key-up events and other keys such as select pass on.
                when (event.key) {
                    Key.DirectionLeft -> { onLeft(); true }
                    Key.DirectionRight -> { onRight(); true }
                    Key.DirectionUp -> {
                        // With consumeInitialUpRepeat set, only the first press (repeatCount 0)
                        // calls onUp, and held-key repeats do nothing. They are still consumed, so
                        // holding Up never moves focus off the button.
                        if (!consumeInitialUpRepeat || event.nativeKeyEvent.repeatCount <= 0) onUp()
                        true
                    }
                    Key.DirectionDown -> { onDown(); true }
                    else -> false
                }
            }
            .focusProperties {
                // Sideways focus moves are cancelled so Left and Right act only as reorder moves
                // and never leave the button.
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
            }
            .onFocusChanged { state ->
                focused = state.isFocused
                // onFocused fires only when focus is gained, not when it is lost.
                if (state.isFocused) onFocused()
            }
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .background(
                when {
                    // Enabled and focused share one look, so the two states cannot be told apart
                    // visually.
                    enabled -> MacawAmber
                    focused -> MacawAmber
                    else -> MacawPanelStrong
                },
            )
            .border(
                width = 2.dp,
                color = when {
                    enabled || focused -> MacawAmber
                    else -> Color.Transparent
                },
                shape = RoundedCornerShape(6.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        MacawText(
            text = "↕",
            color = when {
                enabled -> MacawInk
                focused -> MacawInk
                else -> MacawMuted
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
