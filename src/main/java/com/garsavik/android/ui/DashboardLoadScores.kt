/*
 * Suspending entry point that asks AuthManager to load scores and the leaderboard.
 */
package com.garsavik.android.ui

import com.garsavik.android.services.AuthManager

internal suspend fun loadDashboardScores(authManager: AuthManager) {
    authManager.loadScoresAndLeaderboard()
}
