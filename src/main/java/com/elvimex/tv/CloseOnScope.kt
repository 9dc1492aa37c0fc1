/*
 * Calls onClose exactly once, right away, in the calling coroutine.
 */
package com.elvimex.tv

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.closeOnScope(onClose: () -> Unit) {
    onClose()
}
