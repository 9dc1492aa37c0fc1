/*
 * Channel being moved, with its list anchor index and scroll offset.
 */
package com.elvimex.tv.ui.xtream

internal data class PendingChannelMove(
    val channelId: Int,
    val anchorIndex: Int,
    val anchorScrollOffset: Int
)
