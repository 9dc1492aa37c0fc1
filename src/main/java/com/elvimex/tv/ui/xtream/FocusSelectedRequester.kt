package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusSelectedRequester(
    requesters: List<FocusRequester>,
    selected: Int
){
    // Wait one frame so the requesters are attached before focusing.
    withFrameNanos { }
    // selected must be a valid index into requesters, or this throws.
    requesters[selected].requestFocus()
}
