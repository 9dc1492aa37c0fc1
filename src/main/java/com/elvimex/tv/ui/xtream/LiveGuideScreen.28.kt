package com.elvimex.tv.ui.xtream

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurface
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurfaceAlternate
import com.elvimex.tv.ui.theme.MacawVideoOverlayText
import com.elvimex.tv.ui.theme.MacawVideoOverlayTextSecondary

// Fullscreen EPG calendar row. It draws a program's start and end times,
// title and description, and handles focus and up/down keys.
@Composable
private fun FullscreenEpgCalendarRow(
    program: XtreamProgram,
    isPlaying: Boolean,
    requester: FocusRequester,
    onFocus: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit
) {
    // Keyed on program.id, so a row that starts showing another program starts unfocused until
    // onFocusChanged reports otherwise.
    val focusedState = remember(program.id) { mutableStateOf(false) }
    // Remembered so the same lambda is reused across recompositions. It is rebuilt only when
    // onFocus changes.
    val handleFocusChanged = remember(focusedState, onFocus) {
        { focus: FocusState ->
            focusedState.value = focus.isFocused
            if (focus.isFocused) onFocus()
            // The explicit Unit gives the lambda the (FocusState) -> Unit type that onFocusChanged
            // takes.
            Unit
        }
    }
    // As a preview handler this runs before default focus traversal. Returning true for up and
    // down stops the system from also moving focus. Every other key falls through.
    val handleKeys = remember(onMoveUp, onMoveDown) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.DirectionUp -> {
                        onMoveUp()
                        true
                    }
                    Key.DirectionDown -> {
                        onMoveDown()
                        true
                    }
                    else -> false
                }
            } else {
                // Only KeyDown acts, so one press moves once and the matching KeyUp is ignored.
                false
            }
        }
    }
    // Modifier order matters here. focusRequester and onFocusChanged must come before focusable to
    // see its state. clip precedes background so the fill is rounded. padding comes last, so the
    // border surrounds the padded content. animateContentSize animates the height change when
    // focus expands the description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .onFocusChanged(handleFocusChanged)
            .onPreviewKeyEvent(handleKeys)
            .focusable()
            .testTag("fullscreen_epg_program_${program.id}")
            .clip(RoundedCornerShape(9.dp))
            .background(if (isPlaying) MacawVideoOverlaySurfaceAlternate else MacawVideoOverlaySurface)
            .border(2.dp, if (focusedState.value) MacawAmber else Color.Transparent, RoundedCornerShape(9.dp))
            .animateContentSize()
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed width keeps the titles aligned from row to row.
        Column(modifier = Modifier.width(82.dp)) {
            MacawText(
                text = formatClock(program.startEpochSeconds),
                color = MacawVideoOverlayText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black
            )
            MacawText(
                text = formatClock(program.endEpochSeconds),
                color = MacawVideoOverlayTextSecondary,
                fontSize = 9.sp
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            MacawText(
                text = program.title,
                color = MacawVideoOverlayText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // A blank description adds neither text nor its spacer.
            if (program.description.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                // A focused row shows the whole description.
                MacawText(
                    text = program.description,
                    modifier = Modifier.testTag("fullscreen_epg_description_${program.id}"),
                    color = MacawVideoOverlayTextSecondary,
                    fontSize = 9.sp,
                    overflow = if (focusedState.value) TextOverflow.Clip else TextOverflow.Ellipsis,
                    maxLines = if (focusedState.value) Int.MAX_VALUE else 2
                )
            }
            if (isPlaying) {
                Spacer(Modifier.height(4.dp))
                MacawText(text = "NOW PLAYING", color = MacawAmber, fontSize = 8.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
