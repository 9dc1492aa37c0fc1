/*
 * Turns a list index into the key of the program at that index. The index must lie within items.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamProgram

internal class LegacyChannelEpgKeyAt(
    private val key: (XtreamProgram) -> Any,
    private val items: List<XtreamProgram>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
