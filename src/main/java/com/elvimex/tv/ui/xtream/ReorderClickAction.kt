/*
 * Binds one channel to the reorder click callback as a no-argument function.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class ReorderClickAction(
    private val onReorderClicked: (XtreamChannel) -> Unit,
    private val channel: XtreamChannel,
) : () -> Unit {
    override fun invoke() {
        onReorderClicked(channel)
    }
}
