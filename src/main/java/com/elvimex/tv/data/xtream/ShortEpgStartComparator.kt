/*
 * Orders programs by ascending start time, earliest first, and null arguments throw.
 */
package com.elvimex.tv.data.xtream

import java.util.Comparator

class ShortEpgStartComparator<T> : Comparator<XtreamProgram> {
    override fun compare(a: XtreamProgram?, b: XtreamProgram?) = compareValues(a!!.startEpochSeconds, b!!.startEpochSeconds)
}
