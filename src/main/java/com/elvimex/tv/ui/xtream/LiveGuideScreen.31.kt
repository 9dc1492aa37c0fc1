package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawPanelStrong
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@Composable
private fun GuideButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .background(if (focused || selected) MacawAmber else MacawPanelStrong)
            .border(2.dp, if (focused || selected) MacawAmber else Color.Transparent, RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp)
    ) {
        MacawText(
            text = label,
            color = if (focused || selected) MacawFocusContent else MacawPaper,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
    }
}

@Composable
private fun CompactBrand() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.macaw_mark),
            contentDescription = "Macaw logo",
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(40.dp)
        )
        Spacer(modifier = Modifier.width(11.dp))
        MacawText("MACAW", color = MacawPaper, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 2.5.sp)
    }
}

private fun visiblePrograms(programs: List<XtreamProgram>): List<XtreamProgram> {
    val now = System.currentTimeMillis() / 1000
    return programs
        .filter { it.endEpochSeconds > now }
        .ifEmpty { programs }
}

// Drops unprotected channels until no more than 240 remain.
private fun trimEpgMemory(programs: MutableMap<Int, List<XtreamProgram>>, protectedIds: Set<Int>) {
    if (programs.size <= 240) return
    // Keys are copied first so entries can be removed while looping. Protected ids are never
    // removed, so the map can stay above 240 when too many are protected.
    val iterator = programs.keys.toList().iterator()
    while (iterator.hasNext() && programs.size > 240) {
        val id = iterator.next()
        if (id !in protectedIds) {
            programs.remove(id)
        }
    }
}

fun currentProgram(programs: List<XtreamProgram>): XtreamProgram? {
    val now = System.currentTimeMillis() / 1000
    // Prefers the program airing now, then the first in list order that has not ended, then the
    // first entry; null only for an empty list.
    return programs.firstOrNull { it.startEpochSeconds <= now && now < it.endEpochSeconds }
        ?: programs.firstOrNull { it.endEpochSeconds > now }
        ?: programs.firstOrNull()
}

fun formatClock(epochSeconds: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochSeconds * 1000))

fun formatEpgDay(epochSeconds: Long): String =
    SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(Date(epochSeconds * 1000))

private fun formatClockMillis(epochMillis: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochMillis))

private fun currentDateLabel(): String =
    SimpleDateFormat("EEE, MMM d • h:mm a", Locale.getDefault()).format(Date())

/**
 * Floors epoch millis to a 30-minute boundary, e.g. 2,700,000 ms (45 min) becomes 1,800,000 ms (30
 * min).
 */
private fun roundedGuideStart(value: Long): Long = value - (value % TimeUnit.MINUTES.toMillis(30))

/**
 * Half-open overlap in the programs' epoch seconds; an empty or inverted window never overlaps.
 */
fun XtreamProgram.overlaps(start: Long, end: Long): Boolean =
    end > start && endEpochSeconds > start && startEpochSeconds < end

fun XtreamProgram.midpointEpochSeconds(): Long =
    startEpochSeconds + ((endEpochSeconds - startEpochSeconds).coerceAtLeast(0) / 2)

private fun XtreamProgram.distanceFrom(epochSeconds: Long): Long = when {
    epochSeconds < startEpochSeconds -> startEpochSeconds - epochSeconds
    // The end is exclusive, so a program reaching exactly its end is at distance zero only while
    // airing.
    epochSeconds >= endEpochSeconds -> epochSeconds - endEpochSeconds
    else -> 0L
}

fun hourOffsetFor(program: XtreamProgram, baseTimelineStartSeconds: Long): Int =
    ((program.startEpochSeconds - baseTimelineStartSeconds) / 3600).toInt().coerceAtLeast(0)

private fun programDuration(program: XtreamProgram): Long =
    ((program.endEpochSeconds - program.startEpochSeconds) / 60L).coerceAtLeast(1L)
