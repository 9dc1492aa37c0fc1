package com.elvimex.tv.data.xtream

/**
 * Text fields default to empty; rating and backdropUrl default to null, but posterUrl must be
 * passed explicitly.
 */
data class XtreamSeries(
    val id: Int,
    val categoryId: String,
    val name: String,
    val posterUrl: String?,
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val rating: Double? = null,
    val backdropUrl: String? = null,
    /** Unix seconds of the last modification. Null when absent. */
    val lastModifiedEpochSeconds: Long? = null,
    /** Raw trailer identifier or URL. Null when absent. */
    val trailer: String? = null,
)
