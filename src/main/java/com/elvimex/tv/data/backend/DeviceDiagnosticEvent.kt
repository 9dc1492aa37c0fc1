/*
 * Describes one diagnostic event; metadata defaults to an empty map when omitted.
 */
package com.elvimex.tv.data.backend

data class DeviceDiagnosticEvent(
    val eventCode: String,
    val severity: String,
    val component: String,
    val eventCount: Int,
    val occurredAt: String,
    val metadata: Map<String, Any?> = emptyMap(),
)
