/*
 * Fetches reactions for a batch of messages in one POST call and decodes the reply into a flat
 * List<BabbelMessageReaction>. The message IDs are sent as a JSON array in the request body.
 * Request building, the optional bearer token, the status check, the empty-body check and decoding
 * follow the same order as the other service calls.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

// POST /messages/reactions: reactions for multiple messages
suspend fun BabbelApiClient.getReactions(accessToken: String?, messageIds: List<String>): List<BabbelMessageReaction> =
    withContext(Dispatchers.IO) {
        val endpoint = "/messages/reactions"

        val bodyJson = buildJsonObject {
            // Each ID is added in list order, so ["a", "b"] becomes {"messageIds":["a","b"]}; an
            // empty list still sends an empty array.
            put("messageIds", buildJsonArray { messageIds.forEach { add(it) } })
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

        if (body.isNullOrEmpty()) {
            throw IOException("Empty response from $endpoint")
        }

        try {
            // The reply is decoded as one list covering all requested IDs; this code does not
            // group it by message.
            json.decodeFromString(ListSerializer(BabbelMessageReaction.serializer()), body)
        } catch (e: Exception) {
            Timber.e("Decode error for $endpoint: ${e.message}")
            Timber.e("Response: $body")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }
