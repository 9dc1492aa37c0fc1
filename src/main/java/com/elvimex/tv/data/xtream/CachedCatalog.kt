package com.elvimex.tv.data.xtream

/**
 * A catalog value together with the moment it was saved to the cache.
 */
data class CachedCatalog<T>(
    val value: T,
    val savedAtEpochMs: Long,
)
