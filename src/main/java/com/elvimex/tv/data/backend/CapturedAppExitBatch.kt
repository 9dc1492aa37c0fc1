/*
 * Captured app exits, newest exit timestamp, and a history-initialization flag.
 */
package com.elvimex.tv.data.backend

data class CapturedAppExitBatch(
    val events: List<CapturedAppExit>,
    val newestExitTimestamp: Long,
    val initializeExitHistory: Boolean,
)
