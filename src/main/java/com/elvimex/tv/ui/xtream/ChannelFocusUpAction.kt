/*
 * Packages an upward move in the channel list as a no-argument function object; its fields and
 * call match ChannelFocusDownAction except for the step.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamChannel

import kotlinx.coroutines.CoroutineScope

internal class ChannelFocusUpAction(
    private val index: Int,
    private val channelListState: LazyListState,
    private val channels: List<XtreamChannel>,
    private val scope: CoroutineScope,
    private val channelRequesters: Map<Int, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // Step -1 from the captured index.
        moveChannelFocus(channelListState, channels, scope, channelRequesters, index, -1)
    }
}
