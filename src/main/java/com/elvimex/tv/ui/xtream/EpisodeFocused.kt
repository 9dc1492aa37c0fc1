/*
 * Wraps a callback and one episode as a no-argument function that reports that episode when
 * invoked.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamEpisode

internal class EpisodeFocused(
    private val onEpisodeFocused: (XtreamEpisode) -> Unit,
    private val episode: XtreamEpisode
) : () -> Unit {
    override fun invoke() = notifyEpisodeFocused()

    fun notifyEpisodeFocused() {
        onEpisodeFocused(episode)
    }
}
