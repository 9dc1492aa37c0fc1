/*
 * Turns a list index into the content type of the program at that index. The index must lie within
 * items.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamProgram

internal class LegacyChannelEpgContentTypeAt(
    private val contentType: (XtreamProgram) -> Any?,
    private val items: List<XtreamProgram>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
