package com.elvimex.tv.ui.xtream

import androidx.compose.ui.focus.FocusRequester

/**
 * Sends focus to the top control directly, without launching a coroutine.
 */
internal class FocusTop(
    private val topRequester: FocusRequester
) : () -> Unit {
    override fun invoke() = invoke_2()

    fun invoke_2() {
        topRequester.tryRequestFocus()
    }
}
