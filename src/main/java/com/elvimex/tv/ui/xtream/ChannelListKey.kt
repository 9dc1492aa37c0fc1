package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

/**
 * Key for the i-th channel row: applies [key] to the channel at that index.
 */
private class ChannelListKey(
    private val key: (XtreamChannel) -> Any,
    private val items: List<XtreamChannel>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
