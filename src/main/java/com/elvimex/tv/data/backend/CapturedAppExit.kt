package com.elvimex.tv.data.backend

/**
 * The timestamp is in epoch milliseconds, and metadata values are untyped Any?.
 */
data class CapturedAppExit(
    val appEventType: String,
    val severity: String,
    val occurredAtMs: Long,
    val metadata: Map<String, Any?>,
)
