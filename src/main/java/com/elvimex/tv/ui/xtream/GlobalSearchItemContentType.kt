package com.elvimex.tv.ui.xtream

private class GlobalSearchItemContentType(
    private val items: List<CatalogSearchItem>,
) : (Int) -> Any? {
    // All items share the default content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, just as it does in the key lookup.
        items[index]
        return null
    }
}
