/*
 * Supplies the two colour sets the theme can use, one dark and one light, through a single lookup.
 * paletteFor maps each MacawThemeChoice to one MacawColors instance, so callers never reach the
 * private vals directly. Both sets fill the same groups: surfaces, borders, brand, focus, text,
 * EPG, status and video overlay. That keeps components working with either theme. The colours are
 * ARGB longs, so the first byte is alpha. Every colour is fully opaque except the video overlay
 * surfaces, which let some video show through.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

fun paletteFor(theme: MacawThemeChoice): MacawColors {
    // This when has no else branch, so each new theme choice must be given its own palette here
    // before the code compiles.
    return when (theme) {
        MacawThemeChoice.CLASSIC -> MacawDarkPalette
        MacawThemeChoice.LIGHT -> MacawLightPalette
    }
}

/**
 * In the dark set the focus ring and focus surface use the same gold as brand.gold, with dark
 * content drawn on top. The overlay surfaces use alpha F2, which is about 95% opacity.
 */
private val MacawDarkPalette = MacawColors(
    surfaces = MacawSurfaceColors(
        app = Color(0xFF070B18),
        sidebar = Color(0xFF0B1021),
        content = Color(0xFF0D1428),
        default = Color(0xFF111A31),
        elevated = Color(0xFF17213A),
        selection = Color(0xFF142D5C),
        control = Color(0xFF17213A)
    ),
    borders = MacawBorderColors(
        subtle = Color(0xFF27324D),
        standard = Color(0xFF3B496B)
    ),
    brand = MacawBrandColors(
        primary = Color(0xFF2563EB),
        primaryPressed = Color(0xFF1D4ED8),
        cyan = Color(0xFF38BDF8),
        purple = Color(0xFF3B82F6),
        gold = Color(0xFFFFC857)
    ),
    focus = MacawFocusColors(
        ring = Color(0xFFFFC857),
        content = Color(0xFF111827),
        surface = Color(0xFFFFC857),
        surfaceContent = Color(0xFF111827)
    ),
    text = MacawTextColors(
        primary = Color(0xFFF4F7F6),
        secondary = Color(0xFFAAB5CA),
        muted = Color(0xFF77849D),
        controlIcon = Color(0xFFF4F7F6),
        onColoredSurface = Color(0xFFFFFFFF),
        inputCursor = Color(0xFF60A5FA)
    ),
    epg = MacawEpgColors(
        surface = Color(0xFF18223B),
        alternateSurface = Color(0xFF202B49),
        primaryText = Color(0xFFF8FAFC),
        secondaryText = Color(0xFFC7D2E0)
    ),
    status = MacawStatusColors(
        success = Color(0xFF1FA971),
        warning = Color(0xFFF0A43B),
        error = Color(0xFFD9534F),
        information = Color(0xFF2F6BFF)
    ),
    videoOverlay = MacawVideoOverlayColors(
        surface = Color(0xF2070B18),
        alternateSurface = Color(0xF217213A),
        border = Color(0xFF3B496B),
        text = Color(0xFFF4F7F6),
        secondaryText = Color(0xFF9BAFC2)
    )
)

/**
 * In the light set focus uses a blue with white content instead of gold. The overlay surfaces use
 * alpha F7, which is about 97% opacity.
 */
private val MacawLightPalette = MacawColors(
    surfaces = MacawSurfaceColors(
        app = Color(0xFFC9CED6),
        sidebar = Color(0xFFB5BDC8),
        content = Color(0xFFD7DCE3),
        default = Color(0xFFE7EAF0),
        elevated = Color(0xFFF0F2F5),
        selection = Color(0xFFAFC8E6),
        control = Color(0xFFE7EAF0)
    ),
    borders = MacawBorderColors(
        subtle = Color(0xFFAAB3C0),
        standard = Color(0xFF929EAD)
    ),
    brand = MacawBrandColors(
        primary = Color(0xFF145DA0),
        primaryPressed = Color(0xFF0B4F8A),
        cyan = Color(0xFF2B7FC4),
        purple = Color(0xFF4D66A8),
        gold = Color(0xFFB7791F)
    ),
    focus = MacawFocusColors(
        ring = Color(0xFF2563EB),
        content = Color(0xFFFFFFFF),
        surface = Color(0xFF2563EB),
        surfaceContent = Color(0xFFFFFFFF)
    ),
    text = MacawTextColors(
        primary = Color(0xFF14263D),
        secondary = Color(0xFF56677C),
        muted = Color(0xFF68788A),
        controlIcon = Color(0xFF14263D),
        onColoredSurface = Color(0xFFFFFFFF),
        inputCursor = Color(0xFF145DA0)
    ),
    epg = MacawEpgColors(
        surface = Color(0xFFE7EAF0),
        alternateSurface = Color(0xFFDDE2E9),
        primaryText = Color(0xFF14263D),
        secondaryText = Color(0xFF56677C)
    ),
    status = MacawStatusColors(
        success = Color(0xFF2E844A),
        warning = Color(0xFFDD7A01),
        error = Color(0xFFBA0517),
        information = Color(0xFF145DA0)
    ),
    videoOverlay = MacawVideoOverlayColors(
        surface = Color(0xF7D7DCE3),
        alternateSurface = Color(0xF7C9CED6),
        border = Color(0xFF929EAD),
        text = Color(0xFF14263D),
        secondaryText = Color(0xFF56677C)
    )
)
