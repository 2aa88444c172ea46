/*
 * Delegates loading statistics for the given token to SupabaseService.
 */
package com.garsavik.android.services

import com.garsavik.android.models.GameStatistics

internal suspend fun loadStatistics(token: String): GameStatistics =
    SupabaseService.fetchMyStatistics(token)
