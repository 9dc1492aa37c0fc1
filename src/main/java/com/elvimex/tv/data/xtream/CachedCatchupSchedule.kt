package com.elvimex.tv.data.xtream

/** Catch-up program rows plus when they were refreshed. */
data class CachedCatchupSchedule(
    val programs: List<XtreamCatchupProgram>,
    val refreshedAtEpochMs: Long,
)
