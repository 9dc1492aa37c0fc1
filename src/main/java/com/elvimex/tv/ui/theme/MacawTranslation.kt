package com.elvimex.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * File-private pair holding the French and Arabic forms of one text.
 */
private data class MacawTranslation(
    val french: String,
    val arabic: String,
)

/**
 * The app's own English text in [language]. Spanish reads the fixed table, then the patterns with
 * a variable part; French and Arabic have no table yet and keep the English text. A text the
 * tables don't know stays as it is.
 */
fun translateMacawOwnedText(text: String, language: MacawLanguage): String =
    when (language) {
        MacawLanguage.SPANISH -> spanishTranslations[text] ?: translateGeneratedSpanish(text) ?: text
        MacawLanguage.ENGLISH, MacawLanguage.FRENCH, MacawLanguage.ARABIC -> text
    }

/** [translateMacawOwnedText] in the language that MacawTheme provides. */
@Composable
@ReadOnlyComposable
fun localizeMacawText(text: String): String = translateMacawOwnedText(text, LocalMacawLanguage.current)
