package com.garsavik.android.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject

suspend fun BabbelApiClient.markMessagesRead(
    conversationId: String,
    accessToken: String
) {
    withContext(Dispatchers.IO) {
        // No message IDs are sent, and the conversation ID in the path is the only target.
        postVoid(
            "/conversations/$conversationId/read",
            body = buildJsonObject { },
            accessToken = accessToken
        )
    }
}
