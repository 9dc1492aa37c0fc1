/*
 * Builds a callback that moves focus to the selected channel's position in the channel list and
 * falls back to the first row.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamChannel

import kotlinx.coroutines.CoroutineScope

import kotlin.ranges.coerceAtLeast

internal class FocusSelectedChannelAction(
    private val channels: List<XtreamChannel>,
    private val selectedChannel: XtreamChannel?,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // An id that matches no channel gives -1.
        val selectedIndex = channels.indexOfFirst { it.id == selectedChannel?.id }
        // coerceAtLeast turns -1 into 0, so a missing selection focuses the first channel.
        focusChannel(channels, scope, channelListState, channelRequesters, selectedIndex.coerceAtLeast(0))
    }
}
