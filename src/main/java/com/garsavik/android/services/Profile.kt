/*
 * Fetches one user profile by ID with a GET request and decodes the body into BabbelProfile. The
 * call runs on Dispatchers.IO because execute() blocks the calling thread.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import timber.log.Timber

// GET /profiles/{userId}: user profile by ID
suspend fun BabbelApiClient.getProfile(userId: String, accessToken: String?): BabbelProfile =
    withContext(Dispatchers.IO) {
        // userId is appended unescaped, so "u1" gives "/profiles/u1".
        val endpoint = "/profiles/$userId"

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

        // Any exception thrown while decoding is logged together with the full response body, then
        // replaced by a DecodingError carrying its message or a fallback text.
        try {
            json.decodeFromString(BabbelProfile.serializer(), body)
        } catch (e: Exception) {
            Timber.e("Decode error for $endpoint: ${e.message}")
            Timber.e("Response: $body")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }
