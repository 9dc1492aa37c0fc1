/*
 * Builds an EPG refresh status label, checking in order for processing, then no due time, then a
 * past due time, then the remaining time.
 */
@file:JvmName("EpgRefreshCountdownKt")

package com.elvimex.tv.ui.xtream

fun epgRefreshCountdown(dueAt: Long?, now: Long, processing: Boolean): String =
    when {
        processing -> "In progress"
        dueAt == null -> "Not scheduled"
        dueAt <= now -> "Due now"
        else -> {
            // Round the remaining time up to whole minutes.
            val remainingMinutes = (dueAt - now + 59_999L) / 60_000L
            // Example: 61 min 30 s left rounds up to 62 min, giving "1 h 2 min".
            val hours = remainingMinutes / 60L
            val minutes = remainingMinutes % 60L
            buildString {
                // Under an hour, only minutes are shown.
                if (hours != 0L) {
                    append("$hours h ")
                }
                append("$minutes min")
            }
        }
    }
