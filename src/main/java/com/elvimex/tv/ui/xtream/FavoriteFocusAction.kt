/*
 * Binds one channel to the favorite-focus callback, giving a lambda that reports the channel when
 * the favorite cell gains focus.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

@Suppress("FunctionName")
internal fun FavoriteFocusAction(
    channel: XtreamChannel,
    onFavoriteFocused: (XtreamChannel) -> Unit,
): () -> Unit = {
    onFavoriteFocused(channel)
}
