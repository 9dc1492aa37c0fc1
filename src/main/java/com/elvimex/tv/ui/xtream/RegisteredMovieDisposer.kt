/*
 * Undoes one focus-requester registration in a shared id-keyed map when its effect is disposed.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

internal class RegisteredMovieDisposer(
  private val registry: MutableMap<Int, FocusRequester>,
  private val key: Int,
  private val requester: FocusRequester,
) : DisposableEffectResult {
  override fun dispose() {
    // The identity check keeps a newer requester that a later composition registered under the
    // same key.
    if (registry[key] === requester) registry.remove(key)
  }
}
