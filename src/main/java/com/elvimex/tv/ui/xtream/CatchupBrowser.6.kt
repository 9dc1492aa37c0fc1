package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper

// One catch-up program row: its focus state, key handling, and its title,
// time and description lines.
@Composable
private fun CatchupProgramItem(
    program: XtreamCatchupProgram,
    selected: Boolean,
    focusRequester: FocusRequester,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onLeft: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
) {
    val isFocused = remember { mutableStateOf(false) }
    val focused = isFocused.value
    // Focus wins over selection, so a selected row that is also focused shows the focus surface.
    val background = if (focused) MacawFocusSurface else if (selected) MacawControlSurface else MacawContentSurface
    val borderColor = if (focused) MacawFocusRing else MacawBorder
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp)
            .padding(bottom = 5.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(background)
            .border(2.dp, borderColor, RoundedCornerShape(7.dp))
            .focusRequester(focusRequester)
            .onFocusChanged {
                // The flag tracks every focus change, but onFocus fires only when focus is gained,
                // not when it is lost.
                isFocused.value = it.isFocused
                if (it.isFocused) onFocus()
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down is consumed here, so key-up and keys like Enter fall through and
                // the clickable below still handles selection.
                when (event.key) {
                    // Left, Up and Down go to the caller instead of the default focus search, so
                    // the list decides where focus moves next.
                    Key.DirectionLeft -> {
                        onLeft()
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
                    // Right is swallowed with no action, so focus cannot leave the row sideways.
                    Key.DirectionRight -> true
                    else -> false
                }
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 10.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacawText("↻", color = if (focused) MacawFocusContent else MacawAmber, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(9.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MacawText(
                    program.title,
                    color = if (focused) MacawFocusContent else MacawPaper,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(12.dp))
                // Duration is floored to whole minutes and never shown below 1: 5430 s gives 90
                // min, and an end at or before the start gives 1 min.
                MacawText(
                    "${catchupTime(program.startEpochSeconds)} – ${catchupTime(program.endEpochSeconds)}  ${
                        ((program.endEpochSeconds - program.startEpochSeconds).coerceAtLeast(60) / 60)
                    } min",
                    color = if (focused) MacawFocusContent else MacawMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(3.dp))
            // A blank description drops its line; the row keeps its fixed 78dp height either way.
            if (program.description.isNotBlank()) MacawText(
                program.description,
                color = if (focused) MacawFocusContent else MacawMuted,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
