package com.elvimex.tv.ui.xtream

/**
 * Maps a list index to the key that [key] computes for the item at that index.
 */
@Suppress("FunctionName")
private fun IndexedItemKey(items: List<Any?>, key: (Int, Any?) -> Any) = { index: Int -> key(index, items[index]) }
