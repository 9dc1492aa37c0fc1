/*
 * Binds one channel to the favorite callback, giving a lambda that reports that channel when
 * invoked.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

@Suppress("FunctionName")
internal fun FavoriteClickAction(
    channel: XtreamChannel,
    onFavoriteClicked: (XtreamChannel) -> Unit,
): () -> Unit = {
    onFavoriteClicked(channel)
}
