package com.elvimex.tv.ui.xtream

// Content type for itemsIndexed: every item shares the same (null) type.
internal class IndexedItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, even though the item is not returned.
        items[index]
        return null
    }
}
