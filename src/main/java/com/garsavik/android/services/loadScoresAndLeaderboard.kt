/*
 * Fetches a user's recent scores, top scores and statistics at the same time on the IO dispatcher,
 * then returns all three together as one triple.
 */
package com.garsavik.android.services

import com.garsavik.android.models.GameScore
import com.garsavik.android.models.GameStatistics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadScoresAndLeaderboard(
    userId: String,
    token: String
): Triple<List<GameScore>, List<GameScore>, GameStatistics> {
    val recentDeferred = async(Dispatchers.IO) { loadRecentScores(userId, token) }
    val topDeferred = async(Dispatchers.IO) { loadTopScores(userId, token) }
    val statsDeferred = async(Dispatchers.IO) { loadStatistics(token) }
    // Each await rethrows its load's exception, so any failed load fails the whole call.
    return Triple(recentDeferred.await(), topDeferred.await(), statsDeferred.await())
}
