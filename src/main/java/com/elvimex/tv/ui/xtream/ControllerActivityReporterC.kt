/*
 * Binds controllerActivity to noteControllerActivity so it can be passed as a plain callback.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

internal class ControllerActivityReporterC(
    private val controllerActivity: MutableState<Int>
) : () -> Unit {
    override fun invoke() = noteControllerActivity(controllerActivity)
}
