package com.elvimex.tv.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Provides the settings controller to composables. */
val LocalMacawSettingsController = staticCompositionLocalOf { MacawSettingsController() }

/** Supplies the active color palette; defaults to the classic theme. */
val LocalMacawColors = staticCompositionLocalOf { paletteFor(MacawThemeChoice.CLASSIC) }

/** Supplies the UI language; defaults to English. */
val LocalMacawLanguage = staticCompositionLocalOf { MacawLanguage.ENGLISH }
