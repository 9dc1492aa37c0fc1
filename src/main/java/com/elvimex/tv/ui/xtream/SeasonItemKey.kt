/*
 * Adapts a key function of index and season into the single-index key lambda that a lazy list
 * takes.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeason

internal class SeasonItemKey(
    private val key: (Int, XtreamSeason) -> Any,
    private val items: List<XtreamSeason>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
