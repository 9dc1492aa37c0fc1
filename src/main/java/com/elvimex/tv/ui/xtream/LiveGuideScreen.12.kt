package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

// The preview can only take focus while a channel is selected.
internal fun FocusProperties.previewFocusable(channel: XtreamChannel?) {
    canFocus = channel != null
}

/**
 * isFocused is true only when the preview node itself holds focus, not when a child of it does.
 */
internal fun trackPreviewFocus(focused: MutableState<Boolean>, focusState: FocusState) {
    focused.value = focusState.isFocused
}

// Runs onOpen when a value is present, otherwise onFallback.
internal fun openOrFallback(channelName: String?, onOpen: () -> Unit, onFallback: () -> Unit) {
    if (channelName != null) onOpen() else onFallback()
}

@Composable
fun FullscreenGuideHints() {
    // The tag lets tests locate the hint row.
    Box(
        Modifier
            .fillMaxWidth()
            .testTag("guide_fullscreen_hints"),
        contentAlignment = Alignment.TopStart,
    ) {
        Layout(
            content = {
                FullscreenSelectHint()
                Box(
                    Modifier
                        .padding(horizontal = 8.dp)
                        .width(1.dp)
                        .height(16.dp)
                        .background(MacawBorder),
                )
                FullscreenHoldHint()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { measurables, constraints ->
            // Hints are laid out side by side and centred vertically.
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
            // With no children the row collapses to zero height.
            val height = placeables.maxOfOrNull { it.height } ?: 0
            // The row always reports the full available width, whatever the hints add up to.
            layout(constraints.maxWidth, height) {
                var x = 0
                // Hints are packed left to right in content order, so the divider's horizontal
                // padding is the only gap between them.
                placeables.forEach { placeable ->
                    placeable.placeRelative(x, (height - placeable.height) / 2)
                    x += placeable.width
                }
            }
        }
    }
}

@Composable
private fun FullscreenSelectHint() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Border comes before padding, so the outline encloses the padded text as a key badge.
        MacawText(
            "OK",
            modifier = Modifier.border(1.dp, MacawBorder, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
            color = MacawPaper,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
        )
        Spacer(Modifier.width(7.dp))
        MacawText(
            "Select preview for full screen",
            color = MacawMuted,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun FullscreenHoldHint() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MacawText(
            "↩",
            modifier = Modifier.border(1.dp, MacawAmber, RoundedCornerShape(8.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
            color = MacawAmber,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
        )
        Spacer(Modifier.width(7.dp))
        MacawText(
            "Hold Back for full screen",
            color = MacawAmber,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
