package com.garsavik.android

import kotlin.math.abs

/** Offsets closer than this (in px) to the arrow center give no direction. */
private const val CLOCK_DEAD_ZONE_PX = 24f

/**
 * Direction of an offset (dx, dy) from the arrow center: the quarter of the clock face it points
 * into, or null inside the dead zone. Equal deltas pick the vertical axis, like a drag.
 */
internal fun clockDir(dx: Float, dy: Float): String? {
    if (dx * dx + dy * dy < CLOCK_DEAD_ZONE_PX * CLOCK_DEAD_ZONE_PX) return null
    return if (abs(dx) > abs(dy)) {
        if (dx < 0) "left" else "right"
    } else {
        if (dy < 0) "up" else "down"
    }
}
