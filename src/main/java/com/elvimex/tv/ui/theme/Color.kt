/*
 * Exposes each theme color as a top-level composable getter that reads LocalMacawColors.current at
 * call time and returns one field of the nested palette, so callers write a flat name instead of
 * walking the groups. Because every getter reads the provided value rather than storing it, the
 * result depends on which palette is provided at that point in the composition, and providing a
 * different palette changes all call sites without editing them. The getters can only be called
 * from composable code, and @ReadOnlyComposable lets Compose skip creating a group for these
 * read-only calls.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Video overlay colors come from their own group, so restyling the overlay on top of video leaves
 * the rest of the surfaces unchanged.
 */
val MacawVideoOverlaySurface: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.videoOverlay.surface

val MacawVideoOverlaySurfaceAlternate: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.videoOverlay.alternateSurface

val MacawVideoOverlayBorder: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.videoOverlay.border

val MacawVideoOverlayText: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.videoOverlay.text

val MacawVideoOverlayTextSecondary: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.videoOverlay.secondaryText

/**
 * The surface getters read separate palette fields, so two of them show the same color only if the
 * provided palette sets those fields to the same value.
 */
val MacawAppBackground: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.surfaces.app

val MacawSidebarBackground: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.surfaces.sidebar

val MacawContentSurface: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.surfaces.content

val MacawSurface: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.surfaces.default

val MacawSurfaceElevated: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.surfaces.elevated

val MacawSelectionSurface: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.surfaces.selection

val MacawControlSurface: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.surfaces.control

/**
 * Only two border strengths are read from the borders group; MacawBorderLight further down reads a
 * root-level field instead.
 */
val MacawBorderSubtle: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.borders.subtle

val MacawBorder: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.borders.standard

/**
 * The brand group carries both primary and its pressed variant, so a pressed state must use
 * MacawPrimaryPressed explicitly rather than derive it from MacawPrimary.
 */
val MacawPrimary: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.brand.primary

val MacawPrimaryPressed: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.brand.primaryPressed

val MacawAccentCyan: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.brand.cyan

val MacawAccentPurple: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.brand.purple

val MacawAccentGold: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.brand.gold

/**
 * The focus colors come as pairs of fill and matching content color: ring with content, and
 * surface with surfaceContent.
 */
val MacawFocusRing: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.focus.ring

val MacawFocusContent: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.focus.content

val MacawFocusSurface: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.focus.surface

val MacawFocusSurfaceContent: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.focus.surfaceContent

val MacawTextPrimary: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.text.primary

val MacawTextSecondary: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.text.secondary

val MacawTextMuted: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.text.muted

val MacawControlIcon: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.text.controlIcon

val MacawOnColoredSurface: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.text.onColoredSurface

val MacawInputCursor: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.text.inputCursor

/**
 * EPG colors are read from their own group rather than from text and surfaces, so guide rows keep
 * their look when the general text colors change.
 */
val MacawEpgSurface: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.epg.surface

val MacawEpgSurfaceAlternate: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.epg.alternateSurface

val MacawEpgText: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.epg.primaryText

val MacawEpgTextSecondary: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.epg.secondaryText

val MacawSuccess: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.status.success

val MacawWarning: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.status.warning

val MacawError: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.status.error

val MacawInformation: Color
    @Composable @ReadOnlyComposable get() = LocalMacawColors.current.status.information

/**
 * These getters read fields on the palette root, not its groups, so MacawSidebar and
 * MacawSidebarBackground, or MacawMuted and MacawTextMuted, can return different colors when the
 * palette sets them apart.
 */
val MacawInk: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.ink

val MacawTeal: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.teal

val MacawAmber: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.amber

val MacawPaper: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.paper

val MacawMuted: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.muted

val MacawPanel: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.panel

val MacawPanelStrong: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.panelStrong

val MacawSidebar: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.backgroundSidebar

val MacawBorderLight: Color @Composable @ReadOnlyComposable get() = LocalMacawColors.current.borderLight
