package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawMuted

private fun programItemFocused(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setProgramItemFocused(state: MutableState<Boolean>, focused: Boolean) {
    state.value = focused
}

// Tracks the item's focus and notifies the caller when the item gains focus.
fun onProgramItemFocusChanged(onFocused: () -> Unit, state: MutableState<Boolean>, focusState: FocusState) {
    // The flag is written before onFocused runs, so the callback sees the new value; losing focus
    // clears it without calling onFocused.
    setProgramItemFocused(state, focusState.isFocused)
    if (focusState.isFocused) {
        onFocused()
    }
}

@Composable
private fun EmptyCatchup(text: String) {
    // Fills all available space so the message sits centered.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        MacawText(
            text = text,
            color = MacawMuted,
            fontSize = 13.sp,
        )
    }
}
