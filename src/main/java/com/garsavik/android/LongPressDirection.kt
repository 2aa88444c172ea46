package com.garsavik.android

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

/** Long-press detection coroutine body after [longPressMs]. */
private suspend fun awaitLongPressDirection(
    longPressMs: Long,
    startPos: Offset,
    cx: Float,
    cy: Float,
    onActiveDir: (String) -> Unit,
    onInput: (String, Boolean) -> Unit,
    onSwipeActiveDirectionsChanged: (Set<String>) -> Unit,
) {
    delay(longPressMs)
    // Direction comes from the press start point relative to (cx, cy), not from the current
    // pointer.
    val dx = startPos.x - cx
    val dy = startPos.y - cy
    val dir = clockDir(dx, dy)
    // A null direction presses nothing and leaves the active direction as it was.
    if (dir != null) {
        onActiveDir(dir)
        onInput(dir, true)
        onSwipeActiveDirectionsChanged(setOf(dir))
    }
}
