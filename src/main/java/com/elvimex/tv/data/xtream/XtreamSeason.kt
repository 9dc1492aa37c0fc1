/*
 * Describes one series season by number, with an optional overview and cover URL.
 */
package com.elvimex.tv.data.xtream

data class XtreamSeason(
    val number: Int,
    val name: String,
    val episodeCount: Int,
    val overview: String = "",
    val coverUrl: String? = null,
)
