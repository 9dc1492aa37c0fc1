package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCatchupProgram

class ItemKey(
    private val key: (Int, XtreamCatchupProgram) -> Any,
    private val items: List<XtreamCatchupProgram>
) : Function1<Int, Any> {
    /**
     * items[index] throws for an index outside the list. The key sees both the index and the program.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
