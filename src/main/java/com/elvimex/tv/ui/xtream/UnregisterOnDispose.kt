/*
 * Runs an optional unregister callback on disposal; with a null callback, disposal does nothing.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult

internal class UnregisterOnDispose(
    private val unregister: (() -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        unregister?.invoke()
    }
}
