package com.elvimex.tv.data.xtream

/** Limits of the short (per-channel) guide import that fills gaps while no full guide is cached. */
internal object EpgShortImportPolicy {
    // At most this many uncovered channels are fetched per short refresh request.
    const val MAX_CHANNELS_PER_BATCH = 24
    // Channels per provider round, as the client requests six in parallel.
    const val MAX_CHANNELS_PER_REQUEST = 6

    /** A channel counts as covered when a cached programme runs in the minute from this second. */
    fun firstRequestedEpochSeconds(nowSeconds: Long): Long = nowSeconds
}
