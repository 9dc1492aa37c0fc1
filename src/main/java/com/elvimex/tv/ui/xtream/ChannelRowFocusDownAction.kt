/*
 * Handles a down key press on a channel row's reorder control by handing moveRowFocus this row's
 * index, a direction of 1 and a ReorderChannelTargetDown mapper. The mapper turns whichever row
 * index is chosen into that channel's Reorder target, so focus stays in the reorder column.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.elvimex.tv.data.xtream.XtreamChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit, so an instance serves wherever a no-argument key callback is expected.
 * Each instance holds one row's channel, its index in channels and the shared focus requester
 * maps.
 */
internal class ChannelRowFocusDownAction(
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
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // The channel currently being reordered keeps focus where it is.
        if (reorderingChannelId == null || reorderingChannelId != channel.id) {
            // Runs when no channel is being reordered or another one is. For example, with
            // reorderingChannelId 7, the row for channel 9 moves focus, while the row for channel
            // 7 does nothing.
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
                direction = 1,
                nextTargetForIndex = ReorderChannelTargetDown(channels),
            )
        }
    }
}
