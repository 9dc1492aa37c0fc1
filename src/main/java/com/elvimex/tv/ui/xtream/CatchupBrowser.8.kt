package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvimex.tv.ui.theme.MacawText
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawControlSurface
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawFocusRing
import com.elvimex.tv.ui.theme.MacawFocusSurface
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPaper

// Centered message with a focusable retry button.
@Composable
private fun CatchupRetry(message: String, onRetry: () -> Unit) {
    // Remembered so the effect and the button share one requester across recompositions.
    val requester = remember { FocusRequester() }
    // Try to move focus onto the button over up to eight frames.
    LaunchedEffect(Unit) {
        // Each attempt waits for a frame first, because the requester is not attached to the
        // button until composition and layout have run. Stops at the first success; after eight
        // failures focus stays where it was.
        repeat(8) {
            withFrameNanos { }
            if (requestFocusSafely(requester)) return@LaunchedEffect
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        MacawText(message, color = MacawMuted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // Drives the surface, ring and label colours together.
        var focused by remember { mutableStateOf(false) }
        // onFocusChanged and focusRequester sit before focusable because both act on the focus
        // target that follows them in the chain. Moving them after it would leave focused stuck at
        // false.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(7.dp))
                .background(if (focused) MacawFocusSurface else MacawControlSurface)
                .border(2.dp, if (focused) MacawFocusRing else MacawBorder, RoundedCornerShape(7.dp))
                .focusRequester(requester)
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onRetry)
                .focusable()
                .padding(horizontal = 22.dp, vertical = 10.dp)
        ) {
            MacawText(
                "RETRY",
                color = if (focused) MacawFocusContent else MacawPaper,
                fontWeight = FontWeight.Black
            )
        }
    }
}
