package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.R
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawVideoOverlayBorder
import com.elvimex.tv.ui.theme.MacawVideoOverlaySurfaceAlternate
import com.elvimex.tv.ui.theme.MacawVideoOverlayText

@Composable
private fun FullscreenEpgHint(modifier: Modifier = Modifier) {
    // A percent of 50 rounds the corners into a pill. Clip comes before background so the fill
    // takes that shape. Border uses the same shape so its outline matches. Padding comes last so
    // it insets only the content.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(MacawVideoOverlaySurfaceAlternate)
            .border(1.dp, MacawVideoOverlayBorder, RoundedCornerShape(50))
            .padding(horizontal = 13.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative because the text beside it carries the message, so it has no
        // description.
        Image(
            painter = painterResource(R.drawable.ic_tip_right),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(MacawAmber)
        )
        Spacer(Modifier.width(8.dp))
        MacawText(
            text = "Press Right for Channel EPG",
            color = MacawVideoOverlayText,
            fontSize = 9.sp,
            letterSpacing = 0.4.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun FullscreenAdjacentChannel(isPrevious: Boolean, channel: XtreamChannel) {
    val label = if (isPrevious) "PREVIOUS CHANNEL" else "NEXT CHANNEL"
    val tagLabel = if (isPrevious) "previous" else "next"
    // Tests find these rows by the tags "fullscreen_adjacent_previous" and
    // "fullscreen_adjacent_next", so renaming tagLabel breaks them.
    Row(
        modifier = Modifier.testTag("fullscreen_adjacent_$tagLabel"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(if (isPrevious) R.drawable.ic_channel_up else R.drawable.ic_channel_down),
            contentDescription = label,
            modifier = Modifier
                .size(18.dp)
                .testTag("fullscreen_adjacent_icon_${if (isPrevious) "previous" else "next"}"),
            colorFilter = ColorFilter.tint(MacawAmber)
        )
        Spacer(Modifier.width(7.dp))
        ChannelLogo(channel, false, 32.dp)
        Spacer(Modifier.width(9.dp))
        // The weight makes the text column take only the width left after the icon and logo, so
        // long names are cut off with an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            MacawText(
                text = label,
                color = MacawAmber,
                fontSize = 8.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
            MacawText(
                text = channel.name,
                color = MacawVideoOverlayText,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
