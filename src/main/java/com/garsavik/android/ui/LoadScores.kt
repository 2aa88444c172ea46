package com.garsavik.android.ui

import com.garsavik.android.services.AuthManager

/**
 * Suspending, so callers must be inside a coroutine; it only forwards to the manager.
 */
private suspend fun loadScores(authManager: AuthManager) {
    authManager.loadScoresAndLeaderboard()
}
