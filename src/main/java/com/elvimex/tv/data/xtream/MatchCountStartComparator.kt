/*
 * Orders untyped values by ascending start time after casting each to XtreamProgram.
 */
package com.elvimex.tv.data.xtream

import java.util.Comparator

class MatchCountStartComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((a as XtreamProgram).startEpochSeconds, (b as XtreamProgram).startEpochSeconds)
}
