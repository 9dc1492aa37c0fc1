/*
 * Turns D-pad presses on a guide channel cell into focus moves. Only KeyDown is examined. Left
 * goes to the category list. Right picks the first column that is shown to the right. Up and Down
 * step between rows through moveRowFocus, using Channel targets. While any channel is being
 * reordered, Left and Right do nothing; Up and Down are blocked only on the channel being
 * reordered. The Boolean result tells the caller whether the event was consumed.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.elvimex.tv.data.xtream.XtreamChannel

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal fun GuideRowKeyHandler(
    channel: XtreamChannel,
    showFavorites: Boolean,
    showReorder: Boolean,
    epgLocked: Boolean,
    lockedPremiumFocusRequester: FocusRequester,
    upcoming: List<IndexedProgram>,
    index: Int,
    onMoveToTarget: (GuideFocusTarget) -> Unit,
    onMoveAboveFirstRow: (GuideFocusTarget) -> Unit,
    channels: List<XtreamChannel>,
    listState: LazyListState,
    channelFocusRequesters: Map<Int, FocusRequester>,
    favoriteFocusRequesters: Map<Int, FocusRequester>,
    reorderFocusRequesters: Map<Int, FocusRequester>,
    programFocusRequesters: Map<GuideProgramKey, FocusRequester>,
    reorderingChannelId: Int?,
    onMoveToCategory: () -> Unit,
    scope: CoroutineScope,
): (KeyEvent) -> Boolean = { keyEvent ->
    if (keyEvent.type != KeyEventType.KeyDown) {
        // Key-up events are left unconsumed, so focus moves once per press rather than again on
        // release.
        false
    } else {
        // Starts as consumed, and only the final else clears it. Every arrow key is therefore
        // swallowed, even when its branch does nothing.
        var handled = true
        when (keyEvent.key) {
            Key.DirectionLeft -> {
                // While a reorder is in progress, Left is consumed without leaving the list.
                if (reorderingChannelId == null) {
                    onMoveToCategory()
                }
            }

            // Right checks columns in a fixed order: favorites, reorder, the locked premium
            // prompt, then the first upcoming program. If none applies, the key is consumed and
            // focus stays put.
            Key.DirectionRight -> {
                if (reorderingChannelId != null) {
                    // absorb right while reordering
                } else if (showFavorites) {
                    onMoveToTarget(GuideFocusTarget.Favorite(channel.id))
                } else if (showReorder) {
                    onMoveToTarget(GuideFocusTarget.Reorder(channel.id))
                } else if (epgLocked) {
                    // The locked prompt is focused directly through its own requester rather than
                    // through onMoveToTarget.
                    lockedPremiumFocusRequester.requestFocus()
                } else if (upcoming.isNotEmpty()) {
                    // Targets only the first upcoming entry. For example, channel 7 whose first
                    // upcoming program has id 42 yields GuideProgramKey(7, 42).
                    onMoveToTarget(GuideFocusTarget.Program(GuideProgramKey(channel.id, upcoming.first().program.id)))
                }
            }

            Key.DirectionUp -> {
                when {
                    reorderingChannelId == channel.id -> {
                        // Swallow. Up navigation is disabled while this channel is being reordered.
                    }

                    // A held Up arrives as repeats with repeatCount above zero. Ignoring them on
                    // row 0 means autorepeat scrolling up stops at the top, and only a fresh press
                    // leaves the list.
                    index == 0 && keyEvent.nativeKeyEvent.repeatCount > 0 -> {
                        // Swallow held DirectionUp while on the top channel.
                    }

                    index == 0 -> {
                        // A fresh press on row 0 hands this channel's Channel target to the
                        // caller, which decides what lies above the list.
                        onMoveAboveFirstRow(GuideFocusTarget.Channel(channel.id))
                    }

                    else -> {
                        // Any other row steps by -1, and the mapper ChannelTargetAtUp keeps built
                        // targets in the channel column.
                        moveRowFocus(
                            listState,
                            channels,
                            channelFocusRequesters,
                            favoriteFocusRequesters,
                            reorderFocusRequesters,
                            programFocusRequesters,
                            onMoveToTarget,
                            scope,
                            index,
                            -1,
                            ChannelTargetAtUp(channels),
                        )
                    }
                }
            }

            Key.DirectionDown -> {
                // Down is blocked only for the channel being reordered; other rows still move down
                // while a different channel is reordering.
                if (reorderingChannelId == channel.id) {
                    // Swallow. Down navigation is disabled while this channel is being reordered.
                } else {
                    // Steps by +1 with ChannelTargetAtDown, passing the same shared state as the
                    // Up path.
                    moveRowFocus(
                        listState,
                        channels,
                        channelFocusRequesters,
                        favoriteFocusRequesters,
                        reorderFocusRequesters,
                        programFocusRequesters,
                        onMoveToTarget,
                        scope,
                        index,
                        1,
                        ChannelTargetAtDown(channels),
                    )
                }
            }

            else -> handled = false
        }
        // True for every arrow key, including the swallowed cases, so the event is not passed on.
        handled
    }
}
