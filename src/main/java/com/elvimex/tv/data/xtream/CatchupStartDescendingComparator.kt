/*
 * Orders catch-up programs by start time, latest first, rejecting null arguments.
 */
package com.elvimex.tv.data.xtream

import java.util.Comparator

class CatchupStartDescendingComparator<T> : Comparator<XtreamCatchupProgram> {
    override fun compare(a: XtreamCatchupProgram?, b: XtreamCatchupProgram?) = compareValues(b!!.startEpochSeconds, a!!.startEpochSeconds)
}
