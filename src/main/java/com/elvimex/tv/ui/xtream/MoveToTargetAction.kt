/*
 * Moves guide focus to this channel, as a Favorite target when showFavorites is true and a Channel
 * target otherwise.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamChannel

internal class MoveToTargetAction(
    private val onMoveToTarget: (GuideFocusTarget) -> Unit,
    private val showFavorites: Boolean,
    private val channel: XtreamChannel,
) : () -> Unit {
    override fun invoke() {
        onMoveToTarget(if (showFavorites) GuideFocusTarget.Favorite(channel.id) else GuideFocusTarget.Channel(channel.id))
    }
}
