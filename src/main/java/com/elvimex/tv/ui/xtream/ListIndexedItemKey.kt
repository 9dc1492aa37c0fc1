/*
 * Turns an (index, item) key function into one that takes only the index.
 */
package com.elvimex.tv.ui.xtream

internal fun <T> List<T>.indexedItemKey(
    key: (Int, T) -> Any,
): (Int) -> Any = { index -> key(index, this[index]) }
