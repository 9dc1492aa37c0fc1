package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elvimex.tv.data.xtream.XtreamChannel

/**
 * One row in the channel list. Reads the i-th channel, marks it selected
 * when its id equals the selected channel's id and reports it through
 * [onChannelSelected] on click.
 */
private class ChannelListItem(
    private val items: List<XtreamChannel>,
    private val selectedChannel: XtreamChannel?,
    private val onChannelSelected: (XtreamChannel) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val channel = items[index]
        ChannelItem(
            channel = channel,
            selected = selectedChannel?.id == channel.id,
            onClick = { onChannelSelected(channel) },
        )
    }
}
