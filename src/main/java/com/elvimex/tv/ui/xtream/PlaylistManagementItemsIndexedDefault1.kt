/*
 * Maps a list index to a key by passing that index and its playlist server to the given function.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.PlaylistServerConfiguration

class PlaylistManagementItemsIndexedDefault1(
    private val key: (Int, PlaylistServerConfiguration) -> Any,
    private val items: List<PlaylistServerConfiguration>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
