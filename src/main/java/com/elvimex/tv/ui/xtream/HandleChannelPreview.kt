/*
 * Starts a channel playing as a preview, after a one-second wait when the mode asks for it, but
 * only when the channel's category is accessible under the lock rules.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.ui.theme.ChannelPreviewMode
import kotlinx.coroutines.delay

internal suspend fun handleChannelPreview(
    channel: XtreamChannel?,
    mode: ChannelPreviewMode,
    savedLockedCategoryIds: Set<String>,
    selectedCategoryIdState: MutableState<String>,
    unlockedCategoryIdState: MutableState<String?>,
    playingChannelState: MutableState<XtreamChannel?>
) {
    if (channel == null) return
    if (mode == ChannelPreviewMode.AFTER_ONE_SECOND) {
        // The delay can be cancelled, so cancelling the calling coroutine during the wait means
        // nothing is written.
        delay(1000)
    }
    // Category state is read after the delay, so selection or unlock changes made during the wait
    // are honoured.
    val selectedCategoryId = readSelectedCategoryId(selectedCategoryIdState)
    val unlockedCategoryId = readUnlockedCategoryId(unlockedCategoryIdState)
    // The id check leaves the state untouched when this channel is already the playing one.
    if (
        canAccessCategoryContent(
            categoryId = channel.categoryId,
            selectedCategoryId = selectedCategoryId,
            lockedCategoryIds = savedLockedCategoryIds,
            unlockedCategoryId = unlockedCategoryId
        ) && readPlayingChannel(playingChannelState)?.id != channel.id
    ) {
        writePlayingChannel(playingChannelState, channel)
    }
}
