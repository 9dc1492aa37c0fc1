/*
 * Callback that plays one catch-up program on the channel captured when it was built, by passing
 * both to onPlay.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamCatchupProgram
import com.elvimex.tv.data.xtream.XtreamChannel

internal class PlayDisplayedChannelAction(
    private val displayedChannel: XtreamChannel?,
    private val onPlay: (XtreamChannel, XtreamCatchupProgram) -> Unit,
    private val program: XtreamCatchupProgram,
) : () -> Unit {
    override fun invoke() {
        // With no displayed channel nothing plays.
        displayedChannel?.let { onPlay(it, program) }
    }
}
