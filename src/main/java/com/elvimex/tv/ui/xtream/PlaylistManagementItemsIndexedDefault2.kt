package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.PlaylistServerConfiguration

/**
 * Every valid index yields null, so no item is ever set apart.
 */
class PlaylistManagementItemsIndexedDefault2(
    private val items: List<PlaylistServerConfiguration>,
) : (Int) -> Any? {
    // Items carry no content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
