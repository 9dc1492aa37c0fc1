/*
 * Callback that records the given channel's id as the focused channel id through
 * setFocusedChannelId when invoked.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.xtream.XtreamChannel

internal class SetFocusedChannelAction(
    private val channel: XtreamChannel,
    private val focusedChannelIdDelegate: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setFocusedChannelId(focusedChannelIdDelegate, channel.id)
    }
}
