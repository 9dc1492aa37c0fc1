/*
 * Adapts the top requester into a no-argument callback that tries to focus it.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusRequester

internal class FocusTop(
    private val topRequester: FocusRequester
) : () -> Unit {
    override fun invoke() = focusTop()

    fun focusTop() {
        topRequester.tryRequestFocus()
    }
}
