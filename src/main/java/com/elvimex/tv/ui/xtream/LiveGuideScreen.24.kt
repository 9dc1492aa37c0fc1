/*
 * Renders one cell of a live TV guide row: a fixed-width, full-height card with a program's title
 * and time range, or a "No EPG" placeholder when no program is given. Clicks go through macawCard,
 * and a local focus flag drives the card's highlight and calls back when the cell gains focus. A
 * catch-up badge with a rewind icon appears only when the program reports catch-up airing at the
 * given time.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.ui.theme.MacawThemeChoice
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.macawCatchUpIconTint
import com.elvimex.tv.ui.theme.MacawEpgSurfaceAlternate
import com.elvimex.tv.ui.theme.MacawEpgTextSecondary
import com.elvimex.tv.ui.theme.MacawSurface
import com.elvimex.tv.ui.theme.macawSurfaceAlternate
import kotlinx.coroutines.delay

/**
 * nowSec is used only for the catch-up check, and the cell's height comes from its parent because
 * the card fills the available height.
 */
@Composable
internal fun ProgramCell(
    program: EpgProgram?,
    nowSec: Long,
    width: Dp,
    timeAccent: Color,
    onActivate: () -> Unit,
    onFocusNote: () -> Unit,
    modifier: Modifier = Modifier,
    cellFill: Color = MacawSurface,
    selectedFill: Color = macawSurfaceAlternate,
    titleSize: TextUnit = 12.sp,
    timeSize: TextUnit = 10.sp,
) {
    // Focus is tracked locally so the cell can highlight itself and report when it gains focus.
    val interfocused = remember { mutableStateOf(false) }
    // Reading the state here makes the cell recompose on each focus change, so EpgCardSurface
    // chooses between cellFill and selectedFill.
    val isFocused = interfocused.value
    // The caller's modifier comes first, then sizing and the click handler, and the focus observer
    // sits before focusable so it sees that node's focus.
    EpgCardSurface(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .macawCard(onClick = onActivate)
            .then(
                Modifier.onFocusChanged {
                    // Losses of focus are stored too, so the highlight clears when focus moves on.
                    interfocused.value = it.isFocused
                    // The callback runs only when the new state is focused, not when focus leaves.
                    if (it.isFocused) {
                        onFocusNote()
                    }
                }.focusable()
            ),
        focused = isFocused,
        cellFill = cellFill,
        selectedFill = selectedFill,
    ) {
        // The early return skips the title, time and badge, but the placeholder cell stays
        // clickable and focusable.
        if (program == null) {
            MacawText(
                "No EPG",
                color = MacawEpgTextSecondary,
                fontSize = timeSize,
                maxLines = 1,
            )
            return@EpgCardSurface
        }
        // The check uses the nowSec passed in, so the badge updates only when the caller supplies
        // a new time.
        val isCatchUp = program.isCurrentlyAiringCatchUp(nowSec)
        // One line with an ellipsis keeps long titles from changing the cell's layout.
        MacawText(
            program.title,
            fontWeight = FontWeight.Bold,
            fontSize = titleSize,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A monospace font gives every digit the same width.
            MacawText(
                program.timeRangeLabel(),
                color = timeAccent,
                fontWeight = FontWeight.Bold,
                fontSize = timeSize,
                fontFamily = FontFamily.Monospace,
            )
            if (isCatchUp) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The icon's size takes the raw number of timeSize as dp, so 10.sp gives a
                    // 10.dp icon.
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_tv_rewind),
                        contentDescription = null,
                        modifier = Modifier.size(timeSize.value.dp),
                        tint = macawCatchUpIconTint,
                    )
                    // The label uses the same tint as the icon, so the two read as one badge.
                    MacawText(
                        "CATCH-UP",
                        color = macawCatchUpIconTint,
                        fontWeight = FontWeight.Bold,
                        fontSize = timeSize,
                    )
                }
            }
        }
    }
}
