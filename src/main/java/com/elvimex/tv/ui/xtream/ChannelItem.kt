/*
 * Renders one clickable, focusable row of an Xtream channel list: the channel's logo, its name and
 * a trailing chevron. Local focus state drives the border colour, the logo's focus flag, the
 * name's marquee and the chevron colour, while the caller's selected flag picks the background.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.MacawMarqueeText
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper

// The amber highlight follows focus only; selection changes the background.
@Composable
internal fun ChannelItem(channel: XtreamChannel, selected: Boolean, onClick: () -> Unit) {
    // Starts false and is written only by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    // Animates between amber and transparent instead of switching at once when focus changes.
    val border by animateColorAsState(
        targetValue = if (focused) MacawAmber else Color.Transparent,
        label = "channelBorder"
    )
    // Modifier order matters here. onFocusChanged sits before clickable so it sees the focus
    // target clickable adds. clip comes before the click and background so both are rounded.
    // border follows background so it draws on top. padding comes last so it insets only the
    // content. The test tag for channel id 42 is "channel_42".
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("channel_${channel.id}")
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .background(if (selected) MacawPanelStrong else MacawPanel)
            .border(2.dp, border, RoundedCornerShape(11.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The logo is drawn at 42dp.
        ChannelLogo(channel, focused, 42.dp)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the name all leftover width, which keeps the chevron at the row's end.
        MacawMarqueeText(
            text = channel.name,
            marquee = focused,
            modifier = Modifier.weight(1f),
            color = MacawPaper,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // The chevron turns amber with the border when focused.
        MacawText("›", color = if (focused) MacawAmber else MacawMuted, fontSize = 26.sp)
    }
}
