/*
 * Maps a list index to a key via the supplied function and its credentials item.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCredentials

class StartupPlaylistItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<XtreamCredentials>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
