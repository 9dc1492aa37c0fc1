/*
 * Holds one movie entry, with defaults for fields that may be omitted.
 */
package com.elvimex.tv.data.xtream

/**
 * containerExtension falls back to "mp4"; rating, year, added time and trailer default to null.
 */
data class XtreamMovie(
    val id: Int,
    val categoryId: String,
    val name: String,
    val posterUrl: String?,
    val containerExtension: String = "mp4",
    val rating: Double? = null,
    val year: String? = null,
    val addedAtEpochSeconds: Long? = null,
    val trailer: String? = null,
)
