/*
 * Asks the chat backend, via POST, for the direct-message conversation with another user and
 * decodes the reply as BabbelDMCreateResponse. The JSON body is built from otherUserId, encoded
 * with the shared json instance and sent with jsonMediaType. The response then goes through the
 * status check, the empty-body check and decoding, in that order.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

// POST /conversations/dm: create or retrieve a direct message conversation
suspend fun BabbelApiClient.getOrCreateDM(accessToken: String?, otherUserId: String): BabbelDMCreateResponse =
    withContext(Dispatchers.IO) {
        val endpoint = "/conversations/dm"

        // For otherUserId "u1" the body is {"otherUserId":"u1"}.
        val bodyJson = buildJsonObject {
            put("otherUserId", otherUserId)
        }

        val requestBuilder = Request.Builder()
            .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-backend.example/v1") + endpoint)
            .post(json.encodeToString(JsonObject.serializer(), bodyJson).toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")

        if (accessToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer $accessToken")
        }

        val response = client.newCall(requestBuilder.build()).execute()
        val body = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, body, endpoint)
        }

        // This runs only after the status check, so handleError gets the raw body even when it is
        // null or empty.
        if (body.isNullOrEmpty()) {
            throw IOException("Empty response from $endpoint")
        }

        try {
            json.decodeFromString(BabbelDMCreateResponse.serializer(), body)
        } catch (e: Exception) {
            Timber.e("Decode error for $endpoint: ${e.message}")
            Timber.e("Response: $body")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }
