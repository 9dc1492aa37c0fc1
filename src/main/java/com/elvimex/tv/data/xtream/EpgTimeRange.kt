package com.elvimex.tv.data.xtream

/** One programme's span in epoch seconds, as the coverage sample reads it. */
internal data class EpgTimeRange(
    val start: Long,
    val end: Long,
)
