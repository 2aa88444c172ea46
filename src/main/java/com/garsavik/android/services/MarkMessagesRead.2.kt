package com.garsavik.android.services

import timber.log.Timber

/**
 * Best effort: with no access token it returns without a request or log, and failures are only
 * logged.
 */
internal suspend fun markMessagesRead(service: MessagingService, convId: String) {
    try {
        val token = service.accessToken ?: return
        BabbelApiClient.markMessagesRead(convId, token)
    } catch (e: Exception) {
        Timber.w("Failed to mark messages read: ${e.message}")
    }
}
