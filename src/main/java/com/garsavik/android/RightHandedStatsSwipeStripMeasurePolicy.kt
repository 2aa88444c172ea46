/*
 * Lays out a stats strip by measuring the first child with width and height swapped, then rotating
 * it -90° about its center so it exactly fills the strip's box.
 */
package com.garsavik.android

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Stats card: vertical strip — bottom of content on the right. */
internal object RightHandedStatsSwipeStripMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        val child = measurables.first().measure(Constraints.fixed(h, w))
        return layout(w, h) {
            // For w=100, h=400, the 400×100 child sits at (-150, 150), so its center (50, 200)
            // matches the box center and the rotation lands it on the box.
            child.placeWithLayer((w - h) / 2, (h - w) / 2) { rotationZ = -90f }
        }
    }
}
