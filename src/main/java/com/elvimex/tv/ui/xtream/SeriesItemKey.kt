/*
 * Same index-to-key adapter as SeasonItemKey, but over an untyped item list.
 */
package com.elvimex.tv.ui.xtream

internal class SeriesItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
