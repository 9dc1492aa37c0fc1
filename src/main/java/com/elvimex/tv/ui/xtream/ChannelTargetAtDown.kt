/*
 * Maps a row index to a Channel focus target; an index outside the list throws
 * IndexOutOfBoundsException.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

@Suppress("FunctionName")
internal fun ChannelTargetAtDown(channels: List<XtreamChannel>): (Int) -> GuideFocusTarget = { idx ->
    GuideFocusTarget.Channel(channels[idx].id)
}
