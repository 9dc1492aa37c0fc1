/*
 * Binds one channel to a focus callback as a no-argument function that reports that channel.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class FocusChannelAction(
    private val onChannelFocused: (XtreamChannel) -> Unit,
    private val channel: XtreamChannel,
) : () -> Unit {
    override fun invoke() {
        onChannelFocused(channel)
    }
}
