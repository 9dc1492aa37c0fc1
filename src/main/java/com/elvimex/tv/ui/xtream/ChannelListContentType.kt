package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

/**
 * ContentType for the i-th channel row: applies [contentType] to the
 * channel at that index.
 */
private class ChannelListContentType(
    private val contentType: (XtreamChannel) -> Any?,
    private val items: List<XtreamChannel>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
