package com.garsavik.android.services

import com.garsavik.android.models.GameScore

/**
 * Same call as loadRecentScores, except the final argument is true.
 */
internal suspend fun loadTopScores(userId: String, token: String): List<GameScore> =
    SupabaseService.fetchMyScores(userId, token, 10, true)
