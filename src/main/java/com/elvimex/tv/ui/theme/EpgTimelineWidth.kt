/*
 * Maps stored guide-width strings to entries carrying a visible hour count.
 */
package com.elvimex.tv.ui.theme

/** Visible guide duration in hours. */
enum class EpgTimelineWidth(
    val storageValue: String,
    val visibleHours: Int,
) {
    ONE_HOUR("1_hour", 1),
    TWO_HOURS("2_hours", 2),
    THREE_HOURS("3_hours", 3);

    companion object {
        /**
         * Unknown or null values fall back to TWO_HOURS.
         */
        fun fromStorage(value: String?): EpgTimelineWidth =
            entries.firstOrNull { it.storageValue == value } ?: TWO_HOURS
    }
}
