/*
 * Accepts a conversation by posting an empty JSON object to that conversation's accept path, on
 * the IO dispatcher.
 */
package com.garsavik.android.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject

suspend fun BabbelApiClient.acceptConversation(conversationId: String, accessToken: String) {
    withContext(Dispatchers.IO) {
        postVoid("/conversations/$conversationId/accept", buildJsonObject {}, accessToken)
    }
}
