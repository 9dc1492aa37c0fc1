package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawContentSurface
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawPaper

// Draws the row of catch-up day tabs and handles focus and directional key moves between them.
@Composable
private fun CatchupDayTabs(
    day: CatchupDay,
    todayFocus: FocusRequester,
    listFocus: FocusRequester,
    onDaySelected: (CatchupDay) -> Unit,
    onMoveLeft: (CatchupDay) -> Unit,
    onMoveRight: (CatchupDay) -> Unit,
    onMoveDown: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs follow the declaration order of CatchupDay.
        CatchupDay.entries.forEach { tabDay ->
            val requester = if (tabDay == CatchupDay.TODAY) todayFocus else listFocus
            // Each tab tracks its own focus; this flag drives background, border and text colour.
            var focused by remember { mutableStateOf(false) }
            val active = tabDay == day
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(
                        when {
                            // Focus takes priority over selection, so a focused tab never shows
                            // the active colour.
                            focused -> MacawFocusSurface
                            active -> MacawControlSurface
                            else -> MacawContentSurface
                        },
                    )
                    .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(7.dp))
                    .focusRequester(requester)
                    .onFocusChanged {
                        focused = it.isFocused
                        // Focus landing on a tab selects its day, so moving between tabs with the
                        // arrow keys switches days without a click.
                        if (it.isFocused) onDaySelected(tabDay)
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only KeyDown reaches here; key-up and other events were already passed
                        // on unhandled.
                        when (event.key) {
                            // Left and Right are consumed and handed to the caller, which decides
                            // which tab gets focus next instead of the default focus search.
                            Key.DirectionLeft -> {
                                onMoveLeft(tabDay)
                                true
                            }
                            Key.DirectionRight -> {
                                onMoveRight(tabDay)
                                true
                            }
                            // Up is consumed and does nothing, so focus never leaves the tab row
                            // upward.
                            Key.DirectionUp -> true
                            // Down is consumed and handed to the caller, which decides where focus
                            // goes below the tabs.
                            Key.DirectionDown -> {
                                onMoveDown()
                                true
                            }
                            else -> false
                        }
                    }
                    .clickable { onDaySelected(tabDay) }
                    .focusable(),
            ) {
                MacawText(tabDay.label, fontSize = 11.sp, fontWeight = FontWeight.Black, color = if (focused) MacawFocusContent else MacawPaper)
            }
        }
    }
}
