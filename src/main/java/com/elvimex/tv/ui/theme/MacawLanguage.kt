/*
 * Lists the supported languages, each with its stored code and the name shown for it.
 */
package com.elvimex.tv.ui.theme

enum class MacawLanguage(
    val storageValue: String,
    val displayName: String
) {
    ENGLISH(storageValue = "en", displayName = "English"),
    FRENCH(storageValue = "fr", displayName = "Français"),
    SPANISH(storageValue = "es", displayName = "Español"),
    ARABIC(storageValue = "ar", displayName = "العربية");

    companion object {
        fun fromStorage(value: String?): MacawLanguage {
            // Null or unmatched values fall back to ENGLISH; matching is exact and case-sensitive,
            // so "EN" also yields ENGLISH.
            return entries.firstOrNull { it.storageValue == value } ?: ENGLISH
        }
    }
}
