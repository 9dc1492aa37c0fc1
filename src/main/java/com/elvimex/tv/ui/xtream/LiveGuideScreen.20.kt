package com.elvimex.tv.ui.xtream

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawInk
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanelStrong

// Draws a channel's logo inside a rounded box, or a "TV" label when no logo is available.
@Composable
fun ChannelLogo(
    channel: XtreamChannel,
    selected: Boolean,
    size: Dp = 26.dp
) {
    val logoUrl = channel.logoUrl
    // Starts from the cached bitmap and only loads when nothing is cached yet.
    val bitmap by produceState<Bitmap?>(initialValue = ChannelLogoLoader.cached(logoUrl), logoUrl) {
        // Skips the load when the cache already supplied a bitmap, so cached logos show on the
        // first frame without another fetch.
        if (value == null) {
            value = ChannelLogoLoader.load(logoUrl)
        }
    }
    // The background and label colours switch with selection so the logo stays readable on the
    // highlighted row.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(4.dp))
            .background(if (selected) Color.White.copy(alpha = 0.9f) else MacawPanelStrong),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            // The delegated bitmap property can't be smart-cast after the null check, so the
            // non-null assertion is needed here.
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = "${channel.name} logo",
                modifier = Modifier.fillMaxSize().padding(1.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // Fallback label, shown while the load is pending and whenever it leaves the bitmap
            // null.
            MacawText(
                text = "TV",
                color = if (selected) MacawInk else MacawMuted,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
