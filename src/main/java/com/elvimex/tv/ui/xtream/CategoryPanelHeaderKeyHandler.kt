/*
 * Turns D-pad and confirm key presses on a category panel header into navigation callbacks, or
 * switches the header's search into editing mode. Returning true consumes the event, and returning
 * false lets it propagate. While searchEditing is true, no key is consumed, so the editing field
 * receives them.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CategoryPanelHeaderKeyHandler(
    private val onUp: () -> Unit,
    private val onDown: () -> Unit,
    private val actionVisible: Boolean,
    private val settingsRequester: FocusRequester,
    private val searchEditing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is acted on, so each press triggers at most one action and key-up always
        // passes through.
        if (event.type != KeyEventType.KeyDown) return false
        when (event.key) {
            // Confirm keys switch the search field into editing mode
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // Once editing is on, confirm keys fall out of the when to the final false,
                // leaving them to the text field.
                if (!searchEditing.value) {
                    searchEditing.value = true
                    return true
                }
            }
            Key.DirectionUp -> if (!searchEditing.value) {
                onUp()
                return true
            }
            Key.DirectionDown -> if (!searchEditing.value) {
                onDown()
                return true
            }
            // Right jumps to the settings action only when it is shown and search is not being
            // edited; otherwise the event stays unconsumed.
            Key.DirectionRight -> if (!searchEditing.value && actionVisible) {
                requestFocusSafely(settingsRequester)
                return true
            }
            else -> return false
        }
        // Reached when a matched key's guard fails, for example Up pressed while editing.
        return false
    }
}
