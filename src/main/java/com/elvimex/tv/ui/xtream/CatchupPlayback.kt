/*
 * Bundles a channel and a catch-up program into one data value.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamChannel

internal data class CatchupPlayback(
    val channel: XtreamChannel,
    val program: XtreamCatchupProgram
)
