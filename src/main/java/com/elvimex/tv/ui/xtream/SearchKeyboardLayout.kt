/*
 * Search keyboard layouts, each pairing a short label with a BCP 47 language tag.
 */
package com.elvimex.tv.ui.xtream

enum class SearchKeyboardLayout(
    val shortName: String,
    val voiceLanguage: String,
) {
    ENGLISH("EN", "en-US"),
    ARABIC("AR", "ar"),
    FRENCH("FR", "fr-FR"),
    SPANISH("ES", "es-ES"),
    /**
     * SYMBOLS shares ENGLISH's en-US tag.
     */
    SYMBOLS("123", "en-US"),
}
