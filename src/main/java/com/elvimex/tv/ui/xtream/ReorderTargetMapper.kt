/*
 * Maps a list index to a Reorder focus target for that channel's id; an out-of-range index throws.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class ReorderTargetMapper(
    private val channels: List<XtreamChannel>,
) : Function1<Int, GuideFocusTarget> {
    override fun invoke(index: Int): GuideFocusTarget = GuideFocusTarget.Reorder(channels[index].id)
}
