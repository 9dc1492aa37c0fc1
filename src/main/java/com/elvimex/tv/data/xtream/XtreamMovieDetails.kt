/*
 * Holds the extra information for one movie, keyed by movieId.
 */
package com.elvimex.tv.data.xtream

/**
 * Text fields default to empty strings rather than null, while rating, posterUrl, backdropUrl and
 * trailer default to null.
 */
data class XtreamMovieDetails(
    val movieId: Int,
    val name: String,
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val duration: String = "",
    val rating: Double? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val trailer: String? = null,
)
