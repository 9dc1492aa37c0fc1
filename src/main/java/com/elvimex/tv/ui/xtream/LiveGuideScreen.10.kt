package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawMarqueeText
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawFocusSurfaceContent
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawPanelStrong

// The GuideCategory composable draws one category row with its focus, selection and edit-mode visuals.
@Composable
private fun GuideCategory(
    categoryId: String,
    title: String,
    count: Int,
    selected: Boolean,
    editMode: CategoryEditMode?,
    showMoveHandle: Boolean,
    reorderControlFocused: Boolean,
    hidden: Boolean,
    pinned: Boolean,
    blockRepeatedUp: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    hasChannels: Boolean,
    onMoveToChannels: () -> Unit,
    onMoveToTopBar: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // Set only by onFocusChanged below; it drives colours, weight and the marquee.
    var focused by remember { mutableStateOf(false) }
    val contentColor = if (focused) MacawFocusSurfaceContent else MacawPaper
    val categoryWeight = if (selected || focused || reorderControlFocused) FontWeight.Bold else FontWeight.Medium
    // Order sets precedence: focus beats the reorder highlight, which beats selection.
    val rowColor = when {
        focused -> MacawFocusSurface
        reorderControlFocused -> MacawAmber.copy(alpha = 0.28f)
        selected -> MacawPanelStrong
        else -> Color.Transparent
    }
    val rowShape = RoundedCornerShape(8.dp)
    val rowBorder = when {
        focused -> MacawFocusRing
        reorderControlFocused -> MacawAmber
        else -> Color.Transparent
    }
    // A focused reorder control grows the row by 2.5% (1.025f), only in REORDER mode. Scale comes
    // before clip, background and border, so all of them grow together.
    val rowScale = if (editMode == CategoryEditMode.REORDER && reorderControlFocused) 1.025f else 1f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .focusProperties { canFocus = true }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Every arrow key is consumed here, so the default focus search never runs and all
                // movement out of this row goes through the callbacks.
                when (event.key) {
                    Key.DirectionLeft -> {
                        onMoveToTopBar()
                        true
                    }

                    // Right is consumed even without channels, so focus stays on the row instead
                    // of jumping to whatever lies to the right.
                    Key.DirectionRight -> {
                        if (hasChannels) {
                            onMoveToChannels()
                        }
                        true
                    }

                    Key.DirectionUp -> {
                        // Held-down Up is ignored while repeated moves are blocked
                        if (!blockRepeatedUp || event.nativeKeyEvent.repeatCount <= 0) {
                            onMoveUp()
                        }
                        true
                    }

                    Key.DirectionDown -> {
                        onMoveDown()
                        true
                    }

                    else -> false
                }
            }
            .onFocusChanged { focused = it.isFocused }
            .testTag("guide_category_$categoryId")
            .scale(rowScale)
            .clip(rowShape)
            .clickable(onClick = onClick)
            .background(rowColor)
            .border(2.dp, rowBorder, rowShape)
            .padding(
                start = 13.dp,
                top = 10.dp,
                end = 8.dp,
                bottom = 10.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title only the width left after the count and indicators, so a
            // long title scrolls instead of pushing them off the row.
            MacawMarqueeText(
                title,
                focused,
                modifier = Modifier.weight(1f),
                color = contentColor,
                fontSize = 13.sp,
                fontWeight = categoryWeight
            )
            // Keeps the count apart from the title when the title fills its width.
            Spacer(Modifier.width(8.dp))
            MacawText(
                count.toString(),
                color = if (focused) MacawFocusSurfaceContent else MacawMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1
            )
            CategoryEditIndicators(
                editMode = editMode,
                showMoveHandle = showMoveHandle,
                pinned = pinned,
                hidden = if (editMode == CategoryEditMode.LOCK) reorderControlFocused else hidden,
                reorderControlFocused = editMode == CategoryEditMode.REORDER && reorderControlFocused,
                focused = focused
            )
        }
    }
}
