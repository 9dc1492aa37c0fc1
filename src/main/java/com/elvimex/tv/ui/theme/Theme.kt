/*
 * Applies the app settings to the Compose tree. It picks the palette for the chosen theme and
 * publishes it, along with the language, through composition locals. It then maps a few palette
 * colors onto a TV Material3 color scheme and wraps the content in MaterialTheme. Descendants can
 * read Macaw colors and Material colors alike.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import androidx.tv.material3.lightColorScheme

@Composable
fun MacawTheme(
    settings: MacawAppSettings = MacawAppSettings(),
    content: @Composable () -> Unit,
) {
    val colors = paletteFor(settings.theme)
    val language = settings.language
    // The locals wrap MaterialTheme, so both the content and the scheme built below see the same
    // palette.
    CompositionLocalProvider(
        LocalMacawColors provides colors,
        LocalMacawLanguage provides language,
    ) {
        // Dark uses the focus ring as primary and the app color as surface; light uses the brand
        // color and the default surface.
        val colorScheme = when (settings.theme) {
            MacawThemeChoice.CLASSIC -> darkColorScheme(
                primary = colors.focus.ring,
                onPrimary = colors.focus.content,
                secondary = colors.brand.primary,
                background = colors.surfaces.app,
                onBackground = colors.text.primary,
                surface = colors.surfaces.app,
                onSurface = colors.text.primary,
            )
            MacawThemeChoice.LIGHT -> lightColorScheme(
                primary = colors.brand.primary,
                onPrimary = colors.text.onColoredSurface,
                secondary = colors.brand.cyan,
                background = colors.surfaces.app,
                onBackground = colors.text.primary,
                surface = colors.surfaces.default,
                onSurface = colors.text.primary,
            )
        }
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}
