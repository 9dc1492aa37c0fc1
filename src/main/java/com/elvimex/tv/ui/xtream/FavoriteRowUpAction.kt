/*
 * Builds the Up action for a favorite cell. On the first row it hands a Favorite target to
 * onMoveAboveFirstRow. Every other row goes through moveRowFocus with a step of -1 and the
 * favorite mapper.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamChannel

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal fun FavoriteRowUpAction(
    channel: XtreamChannel,
    index: Int,
    channels: List<XtreamChannel>,
    listState: LazyListState,
    channelFocusRequesters: Map<Int, FocusRequester>,
    favoriteFocusRequesters: Map<Int, FocusRequester>,
    reorderFocusRequesters: Map<Int, FocusRequester>,
    programFocusRequesters: Map<GuideProgramKey, FocusRequester>,
    onMoveToTarget: (GuideFocusTarget) -> Unit,
    onMoveAboveFirstRow: (GuideFocusTarget) -> Unit,
    scope: CoroutineScope,
): () -> Unit = {
    if (index == 0) {
        // Row 0 has no row above it, so the caller decides where focus goes, receiving this
        // channel's Favorite target as the starting point.
        onMoveAboveFirstRow(GuideFocusTarget.Favorite(channel.id))
    } else {
        // For index 1 or higher, the same shared state goes to moveRowFocus with step -1 and
        // FavoriteTargetAtUp, keeping built targets in the favorite column.
        moveRowFocus(
            listState,
            channels,
            channelFocusRequesters,
            favoriteFocusRequesters,
            reorderFocusRequesters,
            programFocusRequesters,
            onMoveToTarget,
            scope,
            index,
            -1,
            FavoriteTargetAtUp(channels),
        )
    }
}
