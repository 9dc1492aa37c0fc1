package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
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
import com.elvimex.tv.ui.theme.MacawAccentGold
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanelStrong

// Favorite-star toggle button of the live guide:
// it tracks its focus, handles directional keys and draws the star.
@Composable
fun GuideFavoriteButton(
    isFavorite: Boolean,
    requester: FocusRequester,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    blockRepeatedUp: Boolean,
    modifier: Modifier = Modifier,
) {
    // Local focus state drives the amber fill, border and star colors.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .width(29.dp)
            .fillMaxHeight()
            .focusRequester(requester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Keys other than the four directions return false, so Enter or center still
                // reaches clickable.
                when (event.key) {
                    Key.DirectionLeft -> onMoveLeft()
                    Key.DirectionRight -> onMoveRight()
                    Key.DirectionUp -> {
                        // With blockRepeatedUp set, only the first press of a held Up key
                        // (repeatCount 0) calls onMoveUp; auto-repeats are still consumed, so
                        // holding Up cannot move focus further.
                        if (!blockRepeatedUp || event.nativeKeyEvent.repeatCount <= 0) {
                            onMoveUp()
                        }
                    }
                    Key.DirectionDown -> onMoveDown()
                    else -> return@onPreviewKeyEvent false
                }
                // Every handled direction returns true even when onMoveUp is skipped, so Compose's
                // default focus search never runs and the callbacks alone decide where focus goes.
                true
            }
            .focusProperties { left = FocusRequester.Cancel; right = FocusRequester.Cancel }
            .onFocusChanged { state ->
                focused = state.isFocused
                // onFocus fires only when focus is gained, not on loss.
                if (state.isFocused) onFocus()
            }
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .background(if (focused) MacawAmber else MacawPanelStrong)
            .border(2.dp, if (focused) MacawAmber else if (isFavorite) MacawAccentGold else Color.Transparent, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        MacawText(
            text = if (isFavorite) "★" else "☆",
            color = if (focused) MacawFocusContent else if (isFavorite) MacawAccentGold else MacawMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
