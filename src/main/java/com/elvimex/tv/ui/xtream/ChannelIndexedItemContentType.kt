/*
 * Gives a null content type for every channel index, so all cells share one type.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class ChannelIndexedItemContentType(
    private val items: List<XtreamChannel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
