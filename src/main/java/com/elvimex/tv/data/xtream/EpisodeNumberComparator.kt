/*
 * Orders episodes by ascending episode number, and a null argument throws.
 */
package com.elvimex.tv.data.xtream

import java.util.Comparator

class EpisodeNumberComparator<T> : Comparator<XtreamEpisode> {
    override fun compare(a: XtreamEpisode?, b: XtreamEpisode?) = compareValues(a!!.episodeNumber, b!!.episodeNumber)
}
