/*
 * Counterpart of the down mapper: it turns a row index into a Channel target and throws when the
 * index is out of range.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

@Suppress("FunctionName")
internal fun ChannelTargetAtUp(channels: List<XtreamChannel>): (Int) -> GuideFocusTarget = { idx ->
    GuideFocusTarget.Channel(channels[idx].id)
}
