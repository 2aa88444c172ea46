/*
 * Marks a conversation's messages read by posting an empty JSON body to its read path. A wrapper
 * takes the token from a MessagingService.
 */
package com.garsavik.android.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import timber.log.Timber

suspend fun BabbelApiClient.markMessagesRead(
    conversationId: String,
    accessToken: String
) {
    withContext(Dispatchers.IO) {
        postVoid(
            "/conversations/$conversationId/read",
            body = buildJsonObject { },
            accessToken = accessToken
        )
    }
}

internal suspend fun markMessagesRead(service: MessagingService, convId: String) {
    try {
        // With no token, this returns without sending anything. Any exception is logged as a
        // warning and swallowed.
        val token = service.accessToken ?: return
        BabbelApiClient.markMessagesRead(convId, token)
    } catch (e: Exception) {
        Timber.w("Failed to mark messages read: ${e.message}")
    }
}
