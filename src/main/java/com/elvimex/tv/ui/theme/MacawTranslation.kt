package com.elvimex.tv.ui.theme

/**
 * File-private pair holding the French and Arabic forms of one text.
 */
private data class MacawTranslation(
    val french: String,
    val arabic: String,
)
