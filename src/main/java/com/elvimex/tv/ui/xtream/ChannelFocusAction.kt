/*
 * Builds a lambda that asks the guide to move focus onto this channel's own row cell, identified
 * by channel id.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

@Suppress("FunctionName")
internal fun ChannelFocusAction(
    channel: XtreamChannel,
    onMoveToTarget: (GuideFocusTarget) -> Unit,
): () -> Unit = {
    onMoveToTarget(GuideFocusTarget.Channel(channel.id))
}
