/*
 * Maps stored row-density strings to guide row sizes.
 */
package com.elvimex.tv.ui.theme

/** Row density of the guide. */
enum class GuideRowSize(val storageValue: String) {
    COMPACT("compact"),
    STANDARD("standard"),
    LARGE("large");

    companion object {
        /**
         * Unmatched or null values fall back to STANDARD.
         */
        fun fromStorage(value: String?): GuideRowSize =
            entries.firstOrNull { it.storageValue == value } ?: STANDARD
    }
}
