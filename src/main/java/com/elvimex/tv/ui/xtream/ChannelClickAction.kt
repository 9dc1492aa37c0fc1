/*
 * Binds one channel to the click callback, giving a no-argument lambda that reports that channel.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

@Suppress("FunctionName")
internal fun ChannelClickAction(
    channel: XtreamChannel,
    onChannelClicked: (XtreamChannel) -> Unit,
): () -> Unit = {
    onChannelClicked(channel)
}
