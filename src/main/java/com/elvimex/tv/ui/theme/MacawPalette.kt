package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The `when` is exhaustive, so adding a theme choice fails to compile until it maps to a palette.
 */
fun paletteFor(theme: MacawThemeChoice): MacawColors {
    return when (theme) {
        MacawThemeChoice.CLASSIC -> MacawDarkPalette
        MacawThemeChoice.LIGHT -> MacawLightPalette
    }
}

/**
 * Colors are ARGB, with the top byte as alpha. Most entries use FF, fully opaque. The video header
 * and control backgrounds use F2, about 95% opaque. For example, 0xF2070B18 is the window color at
 * 242/255 opacity, so video shows through faintly.
 */
private val MacawDarkPalette = MacawColors(
    surfaces = MacawSurfaceColors(
        window = Color(0xFF070B18),
        panel = Color(0xFF0B1021),
        hover = Color(0xFF0D1428),
        selected = Color(0xFF111A31),
        card = Color(0xFF17213A),
        mediaCard = Color(0xFF142D5C),
        focusedCard = Color(0xFF17213A)
    ),
    borders = MacawBorderColors(
        normal = Color(0xFF27324D),
        strong = Color(0xFF3B496B)
    ),
    brand = MacawBrandColors(
        primary = Color(0xFF2563EB),
        primaryPressed = Color(0xFF1D4ED8),
        primaryHover = Color(0xFF38BDF8),
        primarySoft = Color(0xFF3B82F6),
        accent = Color(0xFFFFC857)
    ),
    focus = MacawFocusColors(
        activePrimary = Color(0xFFFFC857),
        activeCard = Color(0xFF111827),
        inactivePrimary = Color(0xFFFFC857),
        inactiveCard = Color(0xFF111827)
    ),
    text = MacawTextColors(
        primary = Color(0xFFF4F7F6),
        secondary = Color(0xFFAAB5CA),
        muted = Color(0xFF77849D),
        inverse = Color(0xFFF4F7F6),
        focusedInverse = Color(0xFFFFFFFF),
        onPrimary = Color(0xFF60A5FA)
    ),
    epg = MacawEpgColors(
        block = Color(0xFF18223B),
        live = Color(0xFF202B49),
        channel = Color(0xFFF8FAFC),
        program = Color(0xFFC7D2E0)
    ),
    status = MacawStatusColors(
        success = Color(0xFF1FA971),
        warning = Color(0xFFF0A43B),
        error = Color(0xFFD9534F),
        information = Color(0xFF2F6BFF)
    ),
    video = MacawVideoOverlayColors(
        headerBackground = Color(0xF2070B18),
        controlBackground = Color(0xF217213A),
        controlBorder = Color(0xFF3B496B),
        text = Color(0xFFF4F7F6),
        muted = Color(0xFF9BAFC2)
    )
)

/**
 * Same layout as the dark palette, with darker text on grey surfaces. The video header and control
 * backgrounds use alpha F7, about 97% opaque, over the hover and window greys. The focus primary
 * is the dark palette's brand primary, 0xFF2563EB.
 */
private val MacawLightPalette = MacawColors(
    surfaces = MacawSurfaceColors(
        window = Color(0xFFC9CED6),
        panel = Color(0xFFB5BDC8),
        hover = Color(0xFFD7DCE3),
        selected = Color(0xFFE7EAF0),
        card = Color(0xFFF0F2F5),
        mediaCard = Color(0xFFAFC8E6),
        focusedCard = Color(0xFFE7EAF0)
    ),
    borders = MacawBorderColors(
        normal = Color(0xFFAAB3C0),
        strong = Color(0xFF929EAD)
    ),
    brand = MacawBrandColors(
        primary = Color(0xFF145DA0),
        primaryPressed = Color(0xFF0B4F8A),
        primaryHover = Color(0xFF2B7FC4),
        primarySoft = Color(0xFF4D66A8),
        accent = Color(0xFFB7791F)
    ),
    focus = MacawFocusColors(
        activePrimary = Color(0xFF2563EB),
        activeCard = Color(0xFFFFFFFF),
        inactivePrimary = Color(0xFF2563EB),
        inactiveCard = Color(0xFFFFFFFF)
    ),
    text = MacawTextColors(
        primary = Color(0xFF14263D),
        secondary = Color(0xFF56677C),
        muted = Color(0xFF68788A),
        inverse = Color(0xFF14263D),
        focusedInverse = Color(0xFFFFFFFF),
        onPrimary = Color(0xFF145DA0)
    ),
    epg = MacawEpgColors(
        block = Color(0xFFE7EAF0),
        live = Color(0xFFDDE2E9),
        channel = Color(0xFF14263D),
        program = Color(0xFF56677C)
    ),
    status = MacawStatusColors(
        success = Color(0xFF2E844A),
        warning = Color(0xFFDD7A01),
        error = Color(0xFFBA0517),
        information = Color(0xFF145DA0)
    ),
    video = MacawVideoOverlayColors(
        headerBackground = Color(0xF7D7DCE3),
        controlBackground = Color(0xF7C9CED6),
        controlBorder = Color(0xFF929EAD),
        text = Color(0xFF14263D),
        muted = Color(0xFF56677C)
    )
)
