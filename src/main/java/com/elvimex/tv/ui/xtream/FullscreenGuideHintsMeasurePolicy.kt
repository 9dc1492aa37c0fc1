/*
 * Measures the three hint children at their natural sizes. If their combined width fits within the
 * incoming maximum width, it lays them out left to right, each centred vertically. Otherwise it
 * stacks the first child above the third with a small gap and never places the second. There must
 * be at least three measurables, since indices 0 to 2 are read directly.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object FullscreenGuideHintsMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Dropping the minimums lets each hint keep its own size instead of being stretched to the
        // parent's minimum.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val upPlaceable = measurables[0].measure(looseConstraints)
        val downPlaceable = measurables[1].measure(looseConstraints)
        val okPlaceable = measurables[2].measure(looseConstraints)
        val totalWidth = upPlaceable.width + downPlaceable.width + okPlaceable.width
        val availableWidth = constraints.maxWidth
        // The gap is only used in the stacked layout, between the first and third hints.
        val gapPx = 2.dp.roundToPx()

        val fitsInRow = totalWidth <= availableWidth
        // Without room for a single row, the first and last hints are stacked and the middle one is left out.
        val layoutHeight = if (fitsInRow) {
            maxOf(upPlaceable.height, downPlaceable.height, okPlaceable.height)
        } else {
            upPlaceable.height + gapPx + okPlaceable.height
        }

        // The width always equals the maximum width, and only the height is clamped. Children are
        // still centred against the unclamped layoutHeight. For example, widths 40, 50 and 60 give
        // a total of 150, which fits in 160, so the x offsets are 0, 40 and 90.
        return layout(availableWidth, layoutHeight.coerceIn(constraints.minHeight, constraints.maxHeight)) {
            if (fitsInRow) {
                val upX = 0
                val downX = upPlaceable.width
                val okX = upPlaceable.width + downPlaceable.width
                upPlaceable.placeRelative(upX, (layoutHeight - upPlaceable.height) / 2)
                downPlaceable.placeRelative(downX, (layoutHeight - downPlaceable.height) / 2)
                okPlaceable.placeRelative(okX, (layoutHeight - okPlaceable.height) / 2)
            } else {
                upPlaceable.placeRelative(0, 0)
                okPlaceable.placeRelative(0, upPlaceable.height + gapPx)
            }
        }
    }
}
