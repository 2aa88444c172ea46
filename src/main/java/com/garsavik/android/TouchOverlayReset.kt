package com.garsavik.android

import kotlinx.coroutines.delay

/** Releases [dir] and clears the active swipe directions after a short delay. */
internal suspend fun swipeFlash(
    onInput: (String, Boolean) -> Unit,
    dir: String,
    onSwipeActiveDirectionsChanged: (Set<String>) -> Unit,
) {
    // Waits 80 ms, then releases dir and clears every active direction, not only dir.
    delay(80)
    onInput(dir, false)
    onSwipeActiveDirectionsChanged(emptySet())
}
