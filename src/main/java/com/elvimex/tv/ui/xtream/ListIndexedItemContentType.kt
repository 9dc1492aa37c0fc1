package com.elvimex.tv.ui.xtream

// Items have no content type; the lookup only checks that the index is valid.
internal fun <T> List<T>.indexedItemContentType(): (Int) -> Any? = { index ->
    this[index]
    null
}
