/*
 * Bundles a visibility flag with its visible fraction and position fraction.
 */
package com.elvimex.tv.ui.xtream

internal data class CatalogPositionMetrics(
    val visible: Boolean,
    val visibleFraction: Float,
    val positionFraction: Float,
)
