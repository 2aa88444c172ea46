package com.garsavik.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

// stripCenterX / arrowCenterY: values > 0 place the arrow center explicitly; otherwise the
// center comes from the strip width and handedness, and is vertically centered in the surface.
// longPressMs — ms to press-and-hold before the long-press job fires.
internal suspend fun AwaitPointerEventScope.touchOverlayGesture(
    stripWidth: Dp,
    stripCenterX: Dp,
    leftHanded: Boolean,
    arrowCenterY: Dp,
    scope: CoroutineScope,
    onInput: (String, Boolean) -> Unit,
    onSwipeActiveDirectionsChanged: (Set<String>) -> Unit,
    dragThreshold: Float,
    longPressMs: Long,
) {
    val down = awaitFirstDown()
    // Consumed so other pointer handlers do not also react to this touch.
    down.consume()

    // Compute arrow zone geometry in pixels.
    val stripPx = stripWidth.toPx()
    val centerXPx = if (stripCenterX > 0.dp) stripCenterX.toPx()
                   else if (leftHanded)     stripPx / 2f
                   else                     size.width - stripPx / 2f
    val centerYPx = if (arrowCenterY > 0.dp) arrowCenterY.toPx() else size.height / 2f

    val startPos = down.position
    var currentDir: String? = null
    // Drag deltas are measured from the last point that passed the threshold, not from the
    // previous event, so slow drags still add up.
    var lastDragX = startPos.x
    var lastDragY = startPos.y

    // Press-and-hold: once longPressMs has passed, hold the direction under the initial touch.
    val longPressJob = scope.launch {
        delay(longPressMs)
        // Uses the initial touch relative to the arrow center; a null direction holds nothing.
        val dir = clockDir(startPos.x - centerXPx, startPos.y - centerYPx)
        if (dir != null) {
            currentDir = dir
            onInput(dir, true)
            onSwipeActiveDirectionsChanged(setOf(dir))
        }
    }

    try {
        while (true) {
            val event = awaitPointerEvent()
            // The tracked pointer is gone from the event; the finally block releases any held
            // direction.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break

            if (!change.pressed) {
                // Pointer lifted.
                longPressJob.cancel()
                change.consume()
                // Cleared before the callbacks so the finally block does not release it a second
                // time.
                val heldDir = currentDir
                currentDir = null
                if (heldDir != null) {
                    // Was in hold/drag mode: release the held direction.
                    onInput(heldDir, false)
                    onSwipeActiveDirectionsChanged(emptySet())
                } else {
                    // Was a brief tap: fire one-shot flash.
                    val dx = change.position.x - centerXPx
                    val dy = change.position.y - centerYPx
                    val dir = clockDir(dx, dy)
                    if (dir != null) {
                        onInput(dir, true)
                        onSwipeActiveDirectionsChanged(setOf(dir))
                        scope.launch {
                            swipeFlash(onInput, dir, onSwipeActiveDirectionsChanged)
                        }
                    }
                }
                break
            }

            // Follow pointer in real time — update direction every move past the threshold.
            val dx = change.position.x - lastDragX
            val dy = change.position.y - lastDragY
            if (abs(dx) > dragThreshold || abs(dy) > dragThreshold) {
                longPressJob.cancel()
                change.consume()
                // Equal deltas pick the vertical axis.
                val newDir = if (abs(dx) > abs(dy))
                    if (dx < 0) "left" else "right"
                else
                    if (dy < 0) "up" else "down"
                if (newDir != currentDir) {
                    // Release the previous direction before pressing the new one, so at most one
                    // is held.
                    currentDir?.let { onInput(it, false) }
                    onInput(newDir, true)
                    currentDir = newDir
                    onSwipeActiveDirectionsChanged(setOf(newDir))
                }
                lastDragX = change.position.x
                lastDragY = change.position.y
            }
        }
    } finally {
        // Also runs when the coroutine is cancelled, so a held direction is released either way.
        longPressJob.cancel()
        currentDir?.let {
            onInput(it, false)
            onSwipeActiveDirectionsChanged(emptySet())
        }
    }
}
