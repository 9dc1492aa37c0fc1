/*
 * Binds one channel to the reorder focus callback as a no-argument function.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class ReorderFocusAction(
    private val onReorderFocused: (XtreamChannel) -> Unit,
    private val channel: XtreamChannel,
) : () -> Unit {
    override fun invoke() {
        onReorderFocused(channel)
    }
}
