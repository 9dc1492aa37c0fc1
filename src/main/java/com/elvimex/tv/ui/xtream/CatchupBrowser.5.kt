package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

// Day tab focus and click helpers, and the focusable catch-up programme row
// that reacts to focus, key presses and clicks.
private fun dayTabFocusChanged(onDaySelected: (CatchupDay) -> Unit, day: CatchupDay, focused: MutableState<Boolean>, state: FocusState) {
    // Focus alone selects the day, so moving across tabs with the D-pad switches days without a
    // click.
    focused.setFocused(state.isFocused)
    if (state.isFocused) onDaySelected(day)
}

private fun dayTabClicked(onDaySelected: (CatchupDay) -> Unit, day: CatchupDay) {
    onDaySelected(day)
}

@Composable
private fun CatchupItem(title: String, highlighted: Boolean, focusRequester: FocusRequester, channel: XtreamChannel? = null, onFocused: () -> Unit, onClick: () -> Unit, onLeft: () -> Unit, onRight: () -> Unit, onUp: () -> Unit, onDown: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    // Bottom padding comes before clip and background, leaving a 4dp gap below a 44dp tile.
    // focusRequester precedes focusable so requestFocus reaches this row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(if (focused.value) MacawFocusSurface else if (highlighted) MacawControlSurface else MacawContentSurface)
            .border(2.dp, if (focused.value) MacawFocusRing else MacawBorder, RoundedCornerShape(7.dp))
            .focusRequester(focusRequester)
            .onFocusChanged {
                focused.setFocused(it.isFocused)
                // Focus also fires onFocused, so callers learn the current row without a press.
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Arrow KeyDowns are consumed here, so default focus search never runs for them
                // and the callbacks must move focus themselves. Other keys return false so
                // centre/Enter still reach clickable.
                when (event.key) {
                    Key.DirectionLeft -> {
                        onLeft()
                        true
                    }
                    Key.DirectionRight -> {
                        onRight()
                        true
                    }
                    Key.DirectionUp -> {
                        onUp()
                        true
                    }
                    Key.DirectionDown -> {
                        onDown()
                        true
                    }
                    else -> false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no channel, the logo and spacer are skipped and the title starts at the left
        // padding.
        channel?.let {
            ChannelLogo(channel = it, focused = focused.value, size = 32.dp)
            Spacer(Modifier.width(8.dp))
        }
        // One line, no wrap, so long titles end in an ellipsis instead of growing past the 48dp
        // row.
        MacawText(
            text = title,
            color = if (focused.value) MacawFocusContent else MacawPaper,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

private fun MutableState<Boolean>.setFocused(value: Boolean) {
    this.value = value
}
