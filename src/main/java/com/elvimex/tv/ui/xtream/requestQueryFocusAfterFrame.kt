package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Suspends until the next frame, so it needs a coroutine context with a frame clock.
 */
internal suspend fun requestQueryFocusAfterFrame(queryFocus: FocusRequester) {
    // Let one frame pass before requesting focus.
    withFrameNanos { }
    queryFocus.tryRequestFocus()
}
