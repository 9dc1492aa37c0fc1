/*
 * Maps a row index to the Reorder target of the channel at that index in channels, for upward
 * moves. An index outside channels throws IndexOutOfBoundsException.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class ReorderChannelTargetUp(
    private val channels: List<XtreamChannel>,
) : (Int) -> GuideFocusTarget {
    override fun invoke(targetIndex: Int): GuideFocusTarget =
        GuideFocusTarget.Reorder(channels[targetIndex].id)
}
