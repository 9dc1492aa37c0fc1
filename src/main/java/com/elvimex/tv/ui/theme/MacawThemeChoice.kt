/*
 * Lists the selectable themes, each with a key for storage and a name shown to users.
 */
package com.elvimex.tv.ui.theme

enum class MacawThemeChoice(
    val storageValue: String,
    val displayName: String,
) {
    CLASSIC("classic", "Macaw Dark"),
    LIGHT("light", "Macaw Light");

    companion object {
        /**
         * A null or unmatched stored value, such as "dark", yields CLASSIC.
         */
        fun fromStorage(value: String?): MacawThemeChoice {
            return entries.firstOrNull { it.storageValue == value } ?: CLASSIC
        }
    }
}
