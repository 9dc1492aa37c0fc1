package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.GuideRowSize
import com.elvimex.tv.ui.theme.MacawMarqueeText
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.LocalMacawSettingsController
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawFocusSurfaceContent
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawSurfaceElevated

@Composable
private fun GuideChannelCell(
    channel: XtreamChannel,
    showLogos: Boolean,
    showChannelNumbers: Boolean,
    isFavorite: Boolean,
    isReorderActive: Boolean,
    onFocus: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var isFocused by remember { mutableStateOf(false) }
    val guideRowSize = LocalMacawSettingsController.current.settings.guideRowSize
    // Text and logo sizes both follow the guide row size setting, for example 12sp text and a 26dp
    // logo at STANDARD.
    val channelNameSize = when (guideRowSize) {
        GuideRowSize.COMPACT -> 11.sp
        GuideRowSize.STANDARD -> 12.sp
        GuideRowSize.LARGE -> 14.sp
    }
    val logoSize = when (guideRowSize) {
        GuideRowSize.COMPACT -> 23.dp
        GuideRowSize.STANDARD -> 26.dp
        GuideRowSize.LARGE -> 31.dp
    }
    // Tracks focus locally and notifies the caller whenever the cell gains focus.
    val handleFocusChange = remember(onFocus) {
        { state: FocusState ->
            isFocused = state.isFocused
            // The caller hears only about focus gained, never about focus lost.
            if (state.isFocused) {
                onFocus()
            }
        }
    }
    // Order matters: clip comes before clickable and background so the press indication and fill
    // stay inside the rounded shape, and padding comes last so only the content is inset while
    // fill and border cover the full 218dp cell.
    val rowModifier = modifier
        .width(218.dp)
        .fillMaxHeight()
        .onFocusChanged(handleFocusChange)
        .testTag("guide_channel_${channel.id}")
        .clip(RoundedCornerShape(6.dp))
        .clickable(onClick = onOpen)
        .background(if (isFocused || isReorderActive) MacawFocusSurface else MacawSurfaceElevated)
        .border(
            width = 2.dp,
            color = if (isFocused || isReorderActive || isFavorite) MacawFocusRing else Color.Transparent,
            shape = RoundedCornerShape(6.dp),
        )
        .padding(horizontal = 9.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An active reorder styles the cell as if it were focused, even when focus is elsewhere.
        val nameColor = if (isFocused || isReorderActive) MacawFocusContent else MacawPaper
        // A null number still reserves the 27dp column as empty text, so names line up across
        // rows.
        if (showChannelNumbers) {
            MacawText(
                text = channel.number?.toString().orEmpty(),
                modifier = Modifier.width(27.dp),
                color = if (isFocused || isReorderActive) MacawFocusContent else MacawMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        if (showLogos) {
            ChannelLogo(
                channel,
                isFocused || isReorderActive,
                logoSize,
            )
            Spacer(Modifier.width(7.dp))
        }
        // The weight makes the name take the space left, which pushes any trailing badge to the
        // end. The marquee gets the real focus state only, not the reorder state.
        MacawMarqueeText(
            text = channel.name,
            marquee = isFocused,
            modifier = Modifier.weight(1f),
            color = nameColor,
            fontSize = channelNameSize,
            fontWeight = FontWeight.Bold,
        )
        // The move badge replaces the favorite marker while reordering; a favorite shows its
        // marker only otherwise.
        if (isReorderActive) {
            MacawText(
                "↕ MOVE",
                Modifier.testTag("channel_reorder_active_${channel.id}"),
                MacawInk,
                8.sp,
                fontWeight = FontWeight.Black,
            )
        } else if (isFavorite) {
            MacawText(
                "▶",
                color = if (isFocused) MacawFocusSurfaceContent else MacawAmber,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
