/*
 * Adapts a two-argument item key function to an index-only lookup.
 */
package com.elvimex.tv.ui.xtream

internal class SeriesCategoryKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
