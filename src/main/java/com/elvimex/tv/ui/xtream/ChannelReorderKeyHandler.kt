/*
 * Intercepts key presses while a channel is being reordered and turns Up and Down into one-step
 * moves of that channel through moveChannel, passing along the shared list, scroll and channel
 * order states. The handler is a (KeyEvent) -> Boolean, so it can be used wherever a key callback
 * is expected, and returning true marks the event as consumed.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.elvimex.tv.data.xtream.XtreamChannel

internal class ChannelReorderKeyHandler(
    private val filteredChannels: List<XtreamChannel>,
    private val reorderingChannelIdState: MutableState<Int?>,
    private val displayChannels: List<XtreamChannel>,
    private val channelListState: LazyListState,
    private val channelOrderDraftState: MutableState<List<XtreamChannel>?>,
    private val channelOrderRevisionState: MutableState<Int>,
    private val channelOrderDirtyState: MutableState<Boolean>,
    private val pendingChannelMoveState: MutableState<PendingChannelMove?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // With no channel marked for reordering, it returns false so that normal navigation
        // handles every key.
        val reorderingChannelId = readReorderingChannelId(reorderingChannelIdState) ?: return false
        // Only key-down events act, so one press moves the channel once rather than again on
        // key-up.
        if (event.type != KeyEventType.KeyDown) return false
        // The channel is looked up in filteredChannels, and if the current filter hides it, the
        // event is passed on unconsumed.
        val channel = filteredChannels.firstOrNull { it.id == reorderingChannelId } ?: return false
        when (event.key) {
            // The step -1 moves the channel one place up, and 1 moves it one place down.
            Key.DirectionUp -> moveChannel(
                filteredChannels,
                displayChannels,
                channelListState,
                channelOrderDraftState,
                channelOrderRevisionState,
                channelOrderDirtyState,
                pendingChannelMoveState,
                channel,
                -1
            )

            Key.DirectionDown -> moveChannel(
                filteredChannels,
                displayChannels,
                channelListState,
                channelOrderDraftState,
                channelOrderRevisionState,
                channelOrderDirtyState,
                pendingChannelMoveState,
                channel,
                1
            )

            // Horizontal keys are consumed while reordering.
            Key.DirectionLeft, Key.DirectionRight -> Unit
            else -> return false
        }
        // Reached for Up, Down, Left and Right, so these keys are consumed whatever moveChannel
        // does with the move.
        return true
    }
}
