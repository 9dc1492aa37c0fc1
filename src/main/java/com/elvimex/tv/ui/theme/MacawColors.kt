/*
 * Groups a theme's colors into eight sets by area and exposes flat read-only properties that
 * delegate to those sets. Each flat property is a getter, so it reads the current group value on
 * every access and stores nothing itself. Equality and copy of the data class cover only the eight
 * groups. Several flat names draw from a group their name does not suggest, and the short aliases
 * at the end repeat values already reachable by longer names.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.ui.graphics.Color

data class MacawColors(
    val surfaces: MacawSurfaceColors,
    val borders: MacawBorderColors,
    val brand: MacawBrandColors,
    val focus: MacawFocusColors,
    val text: MacawTextColors,
    val epg: MacawEpgColors,
    val status: MacawStatusColors,
    val videoOverlay: MacawVideoOverlayColors
) {
    val backgroundApp: Color get() = surfaces.app
    val backgroundSidebar: Color get() = surfaces.sidebar
    val contentSurface: Color get() = surfaces.content
    val surfaceDefault: Color get() = surfaces.default
    val surfaceElevated: Color get() = surfaces.elevated
    /**
     * Despite its brand prefix, this reads the selection surface, so it follows the surfaces
     * group, not the brand group.
     */
    val brandPrimarySoft: Color get() = surfaces.selection
    val controlSurface: Color get() = surfaces.control

    val borderLight: Color get() = borders.subtle
    val borderMedium: Color get() = borders.standard

    val brandPrimary: Color get() = brand.primary
    val brandPrimaryPressed: Color get() = brand.primaryPressed
    val accentCyan: Color get() = brand.cyan
    val accentPurple: Color get() = brand.purple
    val accentGold: Color get() = brand.gold

    /**
     * Maps to the ring color; the focus group's surface and surfaceContent have no flat accessor
     * in this class.
     */
    val focusPrimary: Color get() = focus.ring
    val focusContent: Color get() = focus.content

    val textPrimary: Color get() = text.primary
    val textSecondary: Color get() = text.secondary
    val textMuted: Color get() = text.muted
    val controlIcon: Color get() = text.controlIcon
    val textOnColoredSurface: Color get() = text.onColoredSurface

    val epgSurface: Color get() = epg.surface
    val epgSurfaceAlternate: Color get() = epg.alternateSurface
    val epgTextPrimary: Color get() = epg.primaryText
    val epgTextSecondary: Color get() = epg.secondaryText

    val statusSuccess: Color get() = status.success
    val statusWarning: Color get() = status.warning
    val statusError: Color get() = status.error
    val statusInformation: Color get() = status.information

    // Short aliases for the colors above
    val ink: Color get() = surfaces.app
    /**
     * Like ink, each alias repeats a longer property's source: teal equals brandPrimary and amber
     * equals focusPrimary.
     */
    val teal: Color get() = brand.primary
    val amber: Color get() = focus.ring
    val paper: Color get() = text.primary
    val muted: Color get() = text.secondary
    val panel: Color get() = surfaces.default
    val panelStrong: Color get() = surfaces.selection
    val border: Color get() = borders.standard
}
