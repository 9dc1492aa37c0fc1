/*
 * Draws one programme row of the fullscreen channel EPG list, given the full programme list and
 * the current time, and is invoked once per list index. The row's current-programme flag is
 * computed once from the programme's start and end times and then drives four things: the
 * background surface, the title weight, the colour of the time line and its NOW suffix. Every row
 * shares the same now value, so at most the rows whose ranges contain it are marked current.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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

class LegacyFullscreenChannelEpgProgramItem(
    private val items: List<XtreamProgram>,
    private val now: Long
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items; an out-of-range index throws rather than drawing an empty
        // row.
        val program = items[index]
        // The range is half-open: with start 1000, end 2000, now 1000 counts as current but now
        // 2000 does not, so back-to-back programmes never both show NOW. now must use the same
        // epoch-second unit.
        val isCurrent =
            program.startEpochSeconds <= now && program.endEpochSeconds > now
        // Clipping comes before background so the fill follows the 8dp rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .testTag("fullscreen_epg_program_${program.id}")
                .background(
                    if (isCurrent) {
                        MacawVideoOverlaySurfaceAlternate
                    } else {
                        MacawVideoOverlaySurface
                    }
                )
                .border(
                    width = 1.dp,
                    color = Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 11.dp, vertical = 9.dp)
        ) {
            // Titles are cut to two lines with an ellipsis; the current programme uses the heavier
            // Black weight.
            MacawText(
                text = program.title,
                color = MacawVideoOverlayText,
                fontSize = 11.sp,
                fontWeight = if (isCurrent) FontWeight.Black else FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(2.dp))
            // Start and end both go through formatClock, and the NOW marker is appended only for
            // the current programme.
            MacawText(
                text = "${formatClock(program.startEpochSeconds)} - ${formatClock(program.endEpochSeconds)}${if (isCurrent) "  •  NOW" else ""}",
                color = if (isCurrent) MacawAmber else MacawVideoOverlayTextSecondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

}
