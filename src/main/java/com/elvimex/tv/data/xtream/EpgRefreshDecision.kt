package com.elvimex.tv.data.xtream

/**
 * Four outcomes that a guide refresh request can report.
 */
internal enum class EpgRefreshDecision {
    FRESH,
    STARTED,
    ALREADY_RUNNING,
    RETRY_LATER,
}
