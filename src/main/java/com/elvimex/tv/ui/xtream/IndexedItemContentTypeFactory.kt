package com.elvimex.tv.ui.xtream

/**
 * Content type lambda for indexed list items; every item has a null content type.
 */
@Suppress("FunctionName")
private fun IndexedItemContentType(items: List<Any?>): (Int) -> Any? = {
    items[it]
    null
}
