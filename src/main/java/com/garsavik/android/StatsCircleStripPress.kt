package com.garsavik.android

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/** Stats strip press: holds the "action" input until the press is released or cancelled. */
internal suspend fun PressGestureScope.onStatsStripPress(
    onStatsPanelInput: (String, Boolean) -> Unit,
    statsStripPressed: MutableState<Boolean>,
) {
    statsStripPressed.value = true
    // The "action" input is raised before waiting.
    onStatsPanelInput("action", true)
    try {
        tryAwaitRelease()
    } finally {
        statsStripPressed.value = false
        onStatsPanelInput("action", false)
    }
}
