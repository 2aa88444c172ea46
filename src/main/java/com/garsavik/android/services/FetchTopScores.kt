package com.garsavik.android.services

import com.garsavik.android.models.GameScore

/**
 * Same call as fetchRecentScores, except the final argument is true.
 */
private suspend fun SupabaseService.fetchTopScores(userId: String, token: String): List<GameScore> =
    SupabaseService.fetchMyScores(userId, token, 10, true)
