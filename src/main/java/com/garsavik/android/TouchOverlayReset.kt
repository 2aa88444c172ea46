package com.garsavik.android

import kotlinx.coroutines.delay

/** Releases [dir] and clears the active swipe directions after a short delay. */
private suspend fun resetTouchOverlayDirection(
    onInput: (String, Boolean) -> Unit,
    dir: String,
    onSwipeActiveDirectionsChanged: (Set<String>) -> Unit,
) {
    // Waits 80 ms, then releases dir and clears every active direction, not only dir.
    delay(80)
    onInput(dir, false)
    onSwipeActiveDirectionsChanged(emptySet())
}
