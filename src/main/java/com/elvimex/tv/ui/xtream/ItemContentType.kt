package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCatchupProgram

// Default content type: every program row shares the same (null) type.
class ItemContentType(private val items: List<XtreamCatchupProgram>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The value is unused; the read still throws for an out-of-range index.
        items[index]
        return null
    }
}
