/*
 * Shows one category's channels as a Compose column and sends taps back through a callback instead
 * of keeping selection state itself. The caller owns both the list and the selected channel. This
 * code only reads them, marks the matching row and calls onChannelSelected with the tapped
 * channel.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawText

// Channel panel: a header with the channel count, the list or an empty message,
// and a note for the selected channel.
@Composable
private fun ChannelList(
    channels: List<XtreamChannel>,
    selectedChannel: XtreamChannel?,
    onChannelSelected: (XtreamChannel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxHeight gives the column a fixed height, so the weighted children below can split what
    // is left after the header and the note.
    Column(
        modifier = modifier.fillMaxHeight(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth(),
        ) {
            MacawText(
                text = "CHANNELS",
                color = MacawMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )

            // The weighted spacer takes all free width, pushing the count to the right edge of the
            // header.
            Spacer(Modifier.weight(1f))

            MacawText(
                text = "${channels.size} available",
                color = MacawMuted,
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(12.dp))

        if (channels.isEmpty()) {
            // weight(1f) fills the leftover height, so the message is centred between the header
            // and any selection note.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.weight(1f).fillMaxSize(),
            ) {
                MacawText(
                    text = "No channels in this category",
                    color = MacawMuted,
                    fontSize = 17.sp,
                )
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .weight(1f, fill = false)
                    .testTag("channel_list"),
            ) {
                items(
                    items = channels,
                    key = { it.id },
                ) { channel ->
                    ChannelItem(
                        channel = channel,
                        selected = selectedChannel?.id == channel.id,
                        onClick = { onChannelSelected(channel) },
                    )
                }
            }
        }

        // The note shows whenever a channel is selected, even if that channel is not in the
        // current list.
        if (selectedChannel != null) {
            Spacer(Modifier.height(10.dp))
            MacawText(
                text = "${selectedChannel.name} is ready. Playback will be added next.",
                color = MacawAmber,
                fontSize = 13.sp,
                modifier = Modifier
                    .testTag("selected_channel_message"),
            )
        }
    }
}
