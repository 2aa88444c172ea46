/*
 * Compose DisposableEffect result that releases the game session tracker when the effect is
 * disposed.
 */
package com.garsavik.android

import androidx.compose.runtime.DisposableEffectResult

import com.garsavik.android.services.GameSessionTracker

internal class SessionTrackerDisposable(
    private val sessionTracker: GameSessionTracker,
) : DisposableEffectResult {
    override fun dispose() {
        sessionTracker.release()
    }
}
