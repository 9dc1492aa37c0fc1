/*
 * Callback that records the given channel's id as the selected channel id through
 * setSelectedChannelId when invoked.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState

import com.elvimex.tv.data.xtream.XtreamChannel

internal class SetSelectedChannelAction(
    private val channel: XtreamChannel,
    private val selectedChannelIdDelegate: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedChannelId(selectedChannelIdDelegate, channel.id)
    }
}
