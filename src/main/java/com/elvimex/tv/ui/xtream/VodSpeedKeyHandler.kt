/*
 * Handles arrow keys for one entry of the speed list. Each entry gets its own instance holding its
 * index, and all instances share the speeds, requesters and selectedIndex state. The actual move
 * is left to selectSpeed, which gets the neighbouring index. Confirming a speed does not happen
 * here, because every call passes confirm = false.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.Player

/**
 * Key handling for one entry of the speed list: up/left move to the previous entry, down/right to the next.
 */
internal class VodSpeedKeyHandler(
    private val index: Int,
    private val speeds: List<Float>,
    private val player: Player,
    private val onDismiss: () -> Unit,
    private val requesters: List<FocusRequester>,
    private val selectedIndex: MutableState<Int>
) {
    operator fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so a single press moves only one step.
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            Key.DirectionUp,
            Key.DirectionLeft -> selectSpeed(
                speeds = speeds,
                player = player,
                onDismiss = onDismiss,
                requesters = requesters,
                selectedIndex = selectedIndex,
                nextIndex = index - 1,
                confirm = false
            )
            Key.DirectionDown,
            Key.DirectionRight -> selectSpeed(
                speeds = speeds,
                player = player,
                onDismiss = onDismiss,
                requesters = requesters,
                selectedIndex = selectedIndex,
                nextIndex = index + 1,
                confirm = false
            )
            else -> return false
        }
        // Both arrow branches fall through to here, so an arrow key-down counts as consumed even
        // at either end of the list.
        return true
    }
}
