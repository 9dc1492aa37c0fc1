/*
 * Maps a channel to its id, as a reusable selector function.
 */
package com.elvimex.tv.data.xtream

object ChannelIdSelector : (XtreamChannel) -> Int {
    override fun invoke(channel: XtreamChannel) = channel.id
}
