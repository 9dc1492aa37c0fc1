package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a callback, and each call launches a new coroutine in scope, so rapid calls may overlap.
 */
internal fun revealProgramAction(scope: CoroutineScope, listState: LazyListState, index: Int): () -> Unit = {
    scope.launch {
        // Wait one frame so the list has laid out before scrolling the item into view.
        withFrameNanos { }
        revealForFocus(listState, index)
    }
}
