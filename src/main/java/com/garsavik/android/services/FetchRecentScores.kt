package com.garsavik.android.services

import com.garsavik.android.models.GameScore

/**
 * Same call as fetchTopScores, except the final argument is false.
 */
private suspend fun SupabaseService.fetchRecentScores(userId: String, token: String): List<GameScore> =
    SupabaseService.fetchMyScores(userId, token, 10, false)
