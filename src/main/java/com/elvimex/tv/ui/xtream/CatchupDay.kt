/*
 * Two catch-up days, each pairing a display label with its day offset.
 */
package com.elvimex.tv.ui.xtream

internal enum class CatchupDay(val label: String, val daysAgo: Int) {
    TODAY("TODAY", 0), YESTERDAY("YESTERDAY", 1)
}
