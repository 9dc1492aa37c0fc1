/*
 * Binds one episode to the play handler so a row can take a no-argument click callback.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamEpisode

internal class PlayEpisodeAction(
    private val onPlayEpisode: (XtreamEpisode) -> Unit,
    private val episode: XtreamEpisode,
) : () -> Unit {
    override fun invoke() {
        onPlayEpisode(episode)
    }
}
