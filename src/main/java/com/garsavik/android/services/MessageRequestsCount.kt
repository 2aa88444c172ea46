/*
 * Fetches the number of pending conversation requests as an Int. It builds a GET request from the
 * base URL in the garsavik.chatApiUrl system property, runs it blocking on the IO dispatcher, and
 * passes failed status codes to handleError. It then rejects an empty body, decodes
 * MessageRequestsCountResponse and returns only its count field.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import timber.log.Timber

/**
 * Message requests count service.
 */

// GET /conversations/requests/count: number of pending conversation requests
suspend fun BabbelApiClient.getMessageRequestsCount(accessToken: String?): Int = withContext(Dispatchers.IO) {
    val endpoint = "/conversations/requests/count"

    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-backend.example/v1") + endpoint)
        .get()
        .addHeader("Content-Type", "application/json")

    // Without a token the request is sent with no Authorization header at all.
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
        json.decodeFromString(MessageRequestsCountResponse.serializer(), body).count
    } catch (e: Exception) {
        Timber.e("Decode error for $endpoint: ${e.message}")
        Timber.e("Response: $body")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
