package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCredentials

class StartupPlaylistItemContentType(
    private val items: List<XtreamCredentials>
) : (Int) -> Any? {
    // All playlist cards share the default content type.
    override fun invoke(index: Int): Any? {
        // Reading the item keeps an out-of-range position failing with an exception.
        items[index]
        return null
    }
}
