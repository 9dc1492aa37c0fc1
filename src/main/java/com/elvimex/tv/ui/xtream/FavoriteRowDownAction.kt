/*
 * Builds the Down action for a favorite cell. All list, focus-requester and scroll state is passed
 * straight through to moveRowFocus. Only the step and the mapper differ from the channel-column
 * call.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.elvimex.tv.data.xtream.XtreamChannel

import kotlinx.coroutines.CoroutineScope

/**
 * The step is +1, and the mapper is FavoriteTargetAtDown, so any target built from an index names
 * a Favorite cell rather than a Channel cell.
 */
@Suppress("FunctionName")
internal fun FavoriteRowDownAction(
    index: Int,
    channels: List<XtreamChannel>,
    listState: LazyListState,
    channelFocusRequesters: Map<Int, FocusRequester>,
    favoriteFocusRequesters: Map<Int, FocusRequester>,
    reorderFocusRequesters: Map<Int, FocusRequester>,
    programFocusRequesters: Map<GuideProgramKey, FocusRequester>,
    onMoveToTarget: (GuideFocusTarget) -> Unit,
    scope: CoroutineScope,
): () -> Unit = {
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
        1,
        FavoriteTargetAtDown(channels),
    )
}
