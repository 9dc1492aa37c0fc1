/*
 * Renders the full-screen overlay shown while a playlist refresh runs: a dimmed backdrop centering
 * a fixed-width card with the logo, a spinning arc indicator and two fixed lines of text. The
 * caller owns the animation and passes a State<Float> holding the current rotation in degrees,
 * plus the two indicator colors. The state is read only inside the draw lambda. Nothing here
 * starts, stops or dismisses the overlay.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import com.elvimex.tv.R
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawText

@Composable
internal fun refreshProgressContent(
    trackColor: Color,
    arcColor: Color,
    angle: State<Float>
) {
    // The backdrop fills the parent with 72% black, so the screen beneath stays faintly visible;
    // the test tag lets UI tests locate the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.72f))
            .testTag("playlist_refresh_progress_dialog"),
        contentAlignment = Alignment.Center
    ) {
        // Clip and border use the same 24dp shape, and clip comes before background, so the panel
        // color and outline share identical rounded corners.
        Column(
            modifier = Modifier
                .width(430.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(MacawPanelStrong)
                .border(1.dp, MacawBorder, RoundedCornerShape(24.dp))
                .padding(horizontal = 40.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null content description marks the logo as decorative for accessibility services.
            Image(
                painter = painterResource(R.drawable.macaw_mark),
                contentDescription = null,
                modifier = Modifier.size(72.dp)
            )
            Spacer(modifier = Modifier.height(22.dp))
            // Keeping the State object and reading .value only inside the draw lambda means each
            // angle change triggers a redraw, not a recomposition. The remembered lambda stays the
            // same instance while these three keys are unchanged.
            // Full ring as the track, then a 105° arc whose start follows the animated rotation.
            val onAnimationDraw: DrawScope.() -> Unit = remember(trackColor, arcColor, angle) {
                {
                    // drawArc defaults to the whole canvas as its oval, and the 4dp stroke is
                    // centered on that edge, so half its width falls outside the 38dp box.
                    drawArc(
                        color = trackColor,
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        style = Stroke(width = 4.dp.toPx())
                    )
                    // Angles run clockwise from three o'clock: with angle 270 the arc starts at
                    // twelve o'clock and ends at 375, that is 15°, just past three. Drawing it
                    // after the track paints it on top.
                    drawArc(
                        color = arcColor,
                        startAngle = angle.value,
                        sweepAngle = 105f,
                        useCenter = false,
                        style = Stroke(width = 4.dp.toPx())
                    )
                }
            }
            // The lambda is passed as the same remembered instance, so redraws are driven by angle
            // reads inside it.
            Canvas(
                modifier = Modifier.size(38.dp),
                onDraw = onAnimationDraw
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Both text lines are hard-coded literals, not string resources.
            MacawText(
                "REFRESHING PLAYLIST...",
                color = MacawPaper,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
            Spacer(modifier = Modifier.height(9.dp))
            MacawText(
                "Please wait while Macaw updates your content.",
                color = MacawMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
