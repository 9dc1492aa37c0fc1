/*
 * Diagnostic settings whose defaults mean not detailed, with no session or expiry.
 */
package com.elvimex.tv.data.backend

data class DeviceDiagnosticPolicy(
    val detailed: Boolean = false,
    val sessionId: String? = null,
    val expiresAtEpochMs: Long? = null
)
