package com.garsavik.android.services

import com.garsavik.android.models.GameScore

/**
 * Same call as loadTopScores, except the final argument is false.
 */
internal suspend fun loadRecentScores(userId: String, token: String): List<GameScore> =
    SupabaseService.fetchMyScores(userId, token, 10, false)
