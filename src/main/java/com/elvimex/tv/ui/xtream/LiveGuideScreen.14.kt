package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted

// Timeline scale drawn across the top of the guide: hour labels in a row, and,
// when enabled, a "now" marker with its clock label and pointer.
@Composable
private fun BoxWithConstraintsScope.TimelineScaleContent(
    showNowMarker: Boolean,
    nowFraction: Float,
    windowStart: Long,
    hours: Int,
    accentColor: Color,
    nowSeconds: Long
) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // windowStart is in seconds and formatClockMillis takes milliseconds, so it is scaled by
        // 1000, and each label adds 3_600_000 ms, which is one hour. For example, 7200 s gives a
        // first label at 7_200_000 ms.
        val windowStartMs = windowStart * 1000L
        // Equal weights split the width evenly, so label i starts at i/hours of the width. If
        // hours is zero, no labels are drawn.
        repeat(hours) { index ->
            MacawText(
                formatClockMillis(windowStartMs + index * 3_600_000L),
                Modifier.weight(1f),
                color = MacawMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
    // The marker is declared after the Row, so it draws on top of the hour labels.
    if (showNowMarker) {
        // With a 960.dp width and nowFraction 0.5, markerX is 480 - 24 = 456.dp.
        val markerWidth = 48.dp
        // Centre the marker horizontally on the current time's position.
        val markerX = maxWidth * nowFraction - markerWidth / 2
        Column(
            Modifier.offset(x = markerX, y = 5.dp).width(markerWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.height(15.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(5.dp)).background(accentColor),
                contentAlignment = Alignment.Center
            ) {
                MacawText(
                    formatClock(nowSeconds),
                    color = MacawInk,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black
                )
            }
            // Setting lineHeight equal to fontSize keeps the pointer tight under the clock pill.
            MacawText("▼", color = accentColor, fontSize = 7.sp, lineHeight = 7.sp)
        }
    }
}
