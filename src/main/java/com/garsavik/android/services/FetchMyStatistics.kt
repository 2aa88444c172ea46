package com.garsavik.android.services

import com.garsavik.android.models.GameStatistics

/**
 * Passes the token through unchanged and returns the result as-is.
 */
private suspend fun SupabaseService.fetchMyStatistics(token: String): GameStatistics =
    SupabaseService.fetchMyStatistics(token)
