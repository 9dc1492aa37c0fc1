/*
 * Thresholds, in milliseconds, that decide whether a saved position counts as resumable.
 */
package com.elvimex.tv.data.library

internal const val MIN_RESUME_POSITION_MS = 30_000L

internal const val MIN_REMAINING_MS = 60_000L
