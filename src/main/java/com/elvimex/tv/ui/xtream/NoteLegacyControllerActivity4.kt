/*
 * Wraps noteControllerActivity on the held Int state as a no-argument callback.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

internal class NoteLegacyControllerActivity4(
    private val controllerActivity: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { noteControllerActivity(controllerActivity) }
}
