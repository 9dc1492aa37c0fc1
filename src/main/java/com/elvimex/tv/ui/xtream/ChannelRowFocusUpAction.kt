/*
 * Handles an up key press on a channel row's reorder control. The first row hands focus out of the
 * list through onMoveAboveFirstRow. Any other row calls moveRowFocus with direction -1 and a
 * ReorderChannelTargetUp mapper, so focus stays in the reorder column. As in the down action,
 * nothing happens while this row's own channel is the one being reordered.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamChannel
import kotlinx.coroutines.CoroutineScope

internal class ChannelRowFocusUpAction(
    private val reorderingChannelId: Int?,
    private val channel: XtreamChannel,
    private val index: Int,
    private val channels: List<XtreamChannel>,
    private val listState: LazyListState,
    private val channelFocusRequesters: Map<Int, FocusRequester>,
    private val favoriteFocusRequesters: Map<Int, FocusRequester>,
    private val reorderFocusRequesters: Map<Int, FocusRequester>,
    private val programFocusRequesters: Map<GuideProgramKey, FocusRequester>,
    private val onMoveToTarget: (GuideFocusTarget) -> Unit,
    private val onMoveAboveFirstRow: (GuideFocusTarget) -> Unit,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // The channel currently being reordered keeps focus where it is.
        if (reorderingChannelId == null || reorderingChannelId != channel.id) {
            // Row 0 has no row above it, so moveRowFocus is never asked to step to index -1.
            // Instead the callback receives this row's Reorder target as the place focus is
            // leaving from.
            if (index == 0) {
                onMoveAboveFirstRow(GuideFocusTarget.Reorder(channel.id))
            } else {
                // Direction -1 steps toward lower indices; for example, from row 3 the search
                // starts toward row 2. Each candidate index is mapped to that channel's Reorder
                // target.
                moveRowFocus(
                    listState = listState,
                    channels = channels,
                    channelFocusRequesters = channelFocusRequesters,
                    favoriteFocusRequesters = favoriteFocusRequesters,
                    reorderFocusRequesters = reorderFocusRequesters,
                    programFocusRequesters = programFocusRequesters,
                    onMoveToTarget = onMoveToTarget,
                    scope = scope,
                    currentIndex = index,
                    direction = -1,
                    nextTargetForIndex = ReorderChannelTargetUp(channels),
                )
            }
        }
    }
}
