/*
 * Loads the messages of one conversation, capped by limit, and returns them as a
 * List<BabbelMessage> decoded from a JSON array. It follows the same request, status-check,
 * empty-body and decode steps as the other service calls.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import timber.log.Timber
import okhttp3.Request

// GET /conversations/{conversationId}/messages?limit={limit}: messages in a conversation
suspend fun BabbelApiClient.getMessages(conversationId: String, limit: Int, accessToken: String?): List<BabbelMessage> =
    withContext(Dispatchers.IO) {
        // Path and query are interpolated as they are, so conversationId "c1" and limit 20 give
        // "/conversations/c1/messages?limit=20"; nothing here escapes the values.
        val endpoint = "/conversations/$conversationId/messages?limit=$limit"

        val request = Request.Builder()
            .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-backend.example/v1") + endpoint)
            .get()
            .addHeader("Content-Type", "application/json")

        if (accessToken != null) {
            request.addHeader("Authorization", "Bearer $accessToken")
        }

        val response = client.newCall(request.build()).execute()
        val body = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, body, endpoint)
        }

        if (body.isNullOrEmpty()) {
            throw IOException("Empty response from $endpoint")
        }

        try {
            // The body must be a JSON array; a single object fails here and becomes a
            // DecodingError.
            json.decodeFromString(ListSerializer(BabbelMessage.serializer()), body)
        } catch (e: Exception) {
            Timber.e("Decode error for $endpoint: ${e.message}")
            Timber.e("Response: $body")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }
