/*
 * Pairs an XtreamProgram with an integer index as one value.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamProgram

internal data class IndexedProgram(
    val index: Int,
    val program: XtreamProgram
)
