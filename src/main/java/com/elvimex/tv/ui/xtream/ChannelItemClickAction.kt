/*
 * Handles a press on a channel cell: in selection mode it toggles the cell's id in the selected
 * set, otherwise it opens the channel.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamChannel

internal class ChannelItemClickAction(
    private val itemId: String,
    private val onOpenChannel: (XtreamChannel, List<Int>) -> Unit,
    private val channel: XtreamChannel,
    private val channels: List<XtreamChannel>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedItemIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selectionMode.value) {
            // A new set is assigned each time: with {"3"} selected, pressing "3" gives {} and
            // pressing "8" gives {"3", "8"}.
            selectedItemIds.value =
                if (selectedItemIds.value.contains(itemId)) selectedItemIds.value - itemId
                else selectedItemIds.value + itemId
        } else {
            // Passes the ids of the whole channels list together with the chosen channel.
            onOpenChannel(channel, channels.map { it.id })
        }
    }
}
