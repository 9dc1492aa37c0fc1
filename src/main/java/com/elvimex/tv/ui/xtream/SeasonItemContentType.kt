/*
 * Content-type lambda for the season list: it indexes items, so a bad index still throws, and then
 * returns null.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeason

internal class SeasonItemContentType(
    private val items: List<XtreamSeason>,
) : (Int) -> Any? {
    // Items share no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
