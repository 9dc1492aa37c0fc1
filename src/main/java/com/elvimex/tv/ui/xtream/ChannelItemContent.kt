/*
 * Renders one row of the catch-up channel list, called by a lazy list with the row index. The row
 * takes its channel from items and marks it selected when its id matches selectedChannel. It looks
 * up the channel's prebuilt focus requester and builds remembered action objects for focus,
 * selection and each D-pad direction. These actions write to the shared focusedChannelId,
 * selectedChannelId and selectedDay states, and they navigate over channels rather than items.
 * Every id in items must already have an entry in channelRequesters before the row composes.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamChannel

import kotlinx.coroutines.CoroutineScope

// Row content of the channel list in the catch-up browser.
internal class ChannelItemContent(
    private val items: List<XtreamChannel>,
    private val selectedChannel: XtreamChannel?,
    private val channelRequesters: Map<Int, FocusRequester>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channels: List<XtreamChannel>,
    private val focusedChannelId: MutableState<Int?>,
    private val selectedChannelId: MutableState<Int?>,
    private val todayTabRequester: FocusRequester,
    private val yesterdayTabRequester: FocusRequester,
    private val selectedDay: MutableState<CatchupDay>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val channel = items[index]
        // Matching is by id, so a null selectedChannel leaves every row unselected.
        val selected = selectedChannel?.id == channel.id
        // getValue throws NoSuchElementException for a channel id with no requester.
        val requester = channelRequesters.getValue(channel.id)
        val focusAction = remember(channel) { SetFocusedChannelAction(channel, focusedChannelId) }
        val selectAction = remember(channel) { SetSelectedChannelAction(channel, selectedChannelId) }
        val onLeft = remember { NoOpAction }
        // The keys leave out selectedChannelId, the tab requesters and selectedDay, so the
        // instances captured at first composition persist.
        val onRight = remember(channel, scope) {
            FocusSelectedDayIfChannelSelectedAction(channel, selectedChannelId, scope, todayTabRequester, yesterdayTabRequester, selectedDay)
        }
        // index is a key, so the up and down actions are rebuilt when a channel moves to another
        // position.
        val onUp = remember(channelListState, channels, scope, channelRequesters, index) {
            ChannelFocusUpAction(index, channelListState, channels, scope, channelRequesters)
        }
        val onDown = remember(channelListState, channels, scope, channelRequesters, index) {
            ChannelFocusDownAction(index, channelListState, channels, scope, channelRequesters)
        }
        com.elvimex.tv.ui.xtream.CatchupItem(channel.name, selected, requester, channel, focusAction, selectAction, onLeft, onRight, onUp, onDown)
    }
}
