package com.elvimex.tv.data.backend

/**
 * The timestamp is in epoch milliseconds, and metadata values are untyped Any.
 */
data class CapturedAppExit(
    val eventCode: String,
    val severity: String,
    val occurredAtEpochMs: Long,
    val metadata: Map<String, Any>,
)
