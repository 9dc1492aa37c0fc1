/*
 * Maps a row index to a Favorite focus target; an index outside the list throws.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

@Suppress("FunctionName")
internal fun FavoriteTargetAtDown(channels: List<XtreamChannel>): (Int) -> GuideFocusTarget = { idx ->
    GuideFocusTarget.Favorite(channels[idx].id)
}
