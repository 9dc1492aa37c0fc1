/*
 * Stored refresh state: consecutive failures, repeated short guides, and the earliest next attempt
 * in milliseconds.
 */
package com.elvimex.tv.data.xtream

internal data class EpgRefreshBackoff(
    val failures: Int = 0,
    val shortResults: Int = 0,
    val notBeforeMs: Long = 0,
)
