/*
 * Orders seasons by ascending season number, and null arguments throw.
 */
package com.elvimex.tv.data.xtream

import java.util.Comparator

class SeasonNumberComparator<T> : Comparator<XtreamSeason> {
    override fun compare(a: XtreamSeason?, b: XtreamSeason?) = compareValues(a!!.number, b!!.number)
}
