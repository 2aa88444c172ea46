/*
 * Gathers one user's export: the Babbel API export bytes, plus their scores and statistics from
 * SupabaseService, returned together as a triple.
 */
package com.garsavik.android.services

import com.garsavik.android.models.GameScore
import com.garsavik.android.models.GameStatistics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

// Fetches the three export parts concurrently on the IO dispatcher.
internal suspend fun CoroutineScope.exportMyDataParts(
    token: String,
    uid: String,
): Triple<ByteArray, List<GameScore>, GameStatistics> {
    val babbelTask = async(Dispatchers.IO) { BabbelApiClient.exportUserData(token) }
    val scoresTask = async(Dispatchers.IO) {
        // This is the same call as loadRecentScores, except that 10_000 replaces 10.
        SupabaseService.fetchMyScores(uid, token, 10_000, false)
    }
    val statsTask = async(Dispatchers.IO) { SupabaseService.fetchMyStatistics(token) }
    // Any task that fails rethrows from its await, so a partial triple is never returned.
    return Triple(babbelTask.await(), scoresTask.await(), statsTask.await())
}
