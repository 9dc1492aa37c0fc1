/*
 * Waits one frame, then requests focus on the URL field, ignoring any exception thrown.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusUrlFieldAfterFrame(requester: FocusRequester) {
    withFrameNanos { }
    runCatching { requester.requestFocus() }
}
