/*
 * Disposal result that removes a key from a shared requester map, but only while the map still
 * holds this exact requester instance.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

private class FocusRequesterRegistration<T : Any>(
    private val registry: MutableMap<T, FocusRequester>,
    private val key: T,
    private val requester: FocusRequester
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check stops this disposal from removing a newer requester registered under
        // the same key.
        if (registry[key] === requester) {
            registry.remove(key)
        }
    }
}
