package com.elvimex.tv.data.xtream

import kotlinx.coroutines.delay

// Polls until the full refresh for the given key is no longer active.
internal suspend fun awaitFullRefreshCompleted(fullKey: String): Boolean {
    // No timeout: waits until the key clears or the coroutine is cancelled.
    while (XtreamEpgRepository.isFullRefreshActive(fullKey)) {
        delay(XtreamEpgRepository.REFRESH_JOIN_POLL_MS)
    }
    return true
}
