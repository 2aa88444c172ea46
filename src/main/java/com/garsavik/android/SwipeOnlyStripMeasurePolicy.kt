package com.garsavik.android

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measures the child with swapped width and height and places it rotated by -90° so it
 * fills the strip's box.
 */
private object SwipeOnlyStripMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        val child = measurables.first().measure(Constraints.fixed(h, w))
        return layout(w, h) {
            // For a 300x60 box, the 60x300 child goes at (120, -120), centering both on (150, 30).
            // Odd size differences drop half a pixel.
            child.placeWithLayer((w - h) / 2, (h - w) / 2) { rotationZ = -90f }
        }
    }
}
