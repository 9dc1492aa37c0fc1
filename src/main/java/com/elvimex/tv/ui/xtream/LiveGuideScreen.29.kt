/*
 * Renders a rounded overlay panel with one channel's schedule: a header with the channel logo and
 * name, then either a placeholder or a scrolling list of programs ordered by start time. The
 * current time is read in epoch seconds each time the panel composes and is checked against each
 * program's start and stop to highlight the one airing now. The sorted list is remembered per
 * channel id and program list.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawVideoOverlayBorder
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurface
import com.elvimex.tv.ui.theme.MacawVideoOverlayText
import com.elvimex.tv.ui.theme.MacawVideoOverlayTextSecondary

@Composable
private fun LegacyFullscreenChannelEpgPanel(
    channel: XtreamChannel,
    programs: List<XtreamProgram>,
    modifier: Modifier = Modifier
) {
    // Program times are compared in epoch seconds
    val now = System.currentTimeMillis() / 1000L
    // Sorting reruns only when the channel id or the list changes; sortedBy is stable, so programs
    // with equal start times keep their incoming order.
    val sortedPrograms = remember(channel.id, programs) { programs.sortedBy { it.startEpochSeconds } }

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MacawVideoOverlaySurface)
            .border(1.dp, MacawVideoOverlayBorder, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(channel, false, 38.dp)
            Spacer(Modifier.width(10.dp))
            // Weight gives the name column the width left after the 38dp logo and 10dp spacer,
            // which is what lets a long name ellipsize.
            Column(modifier = Modifier.weight(1f)) {
                MacawText("CHANNEL SCHEDULE", color = MacawAmber, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                MacawText(channel.name, color = MacawVideoOverlayText, fontSize = 14.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(12.dp))
        // An empty list shows a single message instead of an empty scrolling area.
        if (sortedPrograms.isEmpty()) {
            MacawText("No program information", color = MacawVideoOverlayTextSecondary, fontSize = 12.sp)
        } else {
            // Weight makes the list take the panel's remaining height and scroll inside it, so the
            // panel needs a bounded height from the caller's modifier.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Keys come from program ids, and LazyColumn requires them to be unique within the
                // list.
                items(sortedPrograms, key = { it.id }) { program ->
                    val active = now in program.startEpochSeconds until program.stopEpochSeconds
                    // The range uses until, so it excludes the stop time: a program from 1000 to
                    // 1600 is active at 1000 through 1599 but not at 1600. Back-to-back programs
                    // therefore never both highlight.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (active) MacawVideoOverlaySurface.copy(alpha = 0.88f) else MacawVideoOverlaySurface.copy(alpha = 0.46f))
                            .border(1.dp, if (active) MacawAmber.copy(alpha = 0.5f) else MacawVideoOverlayBorder, RoundedCornerShape(9.dp))
                            .padding(horizontal = 9.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A fixed 42dp time column keeps every title starting at the same x.
                        MacawText(HintUtils.formatXtreamProgramTime(program), fontSize = 9.sp, color = if (active) MacawAmber else MacawVideoOverlayTextSecondary, modifier = Modifier.width(42.dp))
                        // The title takes the remaining width on one line.
                        MacawText(program.title, fontWeight = FontWeight.Bold, letterSpacing = 0.sp, color = MacawVideoOverlayText, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
