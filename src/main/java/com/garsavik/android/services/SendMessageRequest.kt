/*
 * Posts a chat message to one conversation and returns the message id from the reply. The body
 * carries content and type, plus optional structured data. The reply is decoded as
 * MessageIdResponse, and only its messageId is kept. Errors follow the same handleError,
 * empty-body and decode-failure path as the other request functions here.
 */
package com.garsavik.android.services

import java.io.IOException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

/** POST /conversations/{conversationId}/messages */
internal suspend fun sendMessageRequest(
    conversationId: String,
    content: String,
    messageType: String,
    messageData: JsonObject?,
    jwt: String?
): String {
    val body = buildJsonObject {
        put("content", content)
        put("messageType", messageType)
        // messageData is left out of the JSON when null, instead of being sent as a JSON null.
        messageData?.let { put("messageData", it) }
    }
    // conversationId is placed into the path as given, so "abc" gives /conversations/abc/messages.
    val path = "/conversations/$conversationId/messages"

    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-service.example/v1") + path)
        .post(BabbelApiClient.json.encodeToString(JsonObject.serializer(), body).toRequestBody(BabbelApiClient.jsonMediaType))
        .addHeader("Content-Type", "application/json")
        .apply { jwt?.let { addHeader("Authorization", "Bearer $it") } }
        .build()

    val response = BabbelApiClient.client.newCall(request).execute()
    // The body is read once here, and that one string feeds handleError, the empty check and the
    // decoder.
    val responseBody = response.body?.string()

    if (!response.isSuccessful) {
        BabbelApiClient.handleError(response.code, responseBody, path)
    }

    if (responseBody.isNullOrEmpty()) {
        throw IOException("Empty response from $path")
    }

    return try {
        BabbelApiClient.json.decodeFromString<MessageIdResponse>(responseBody).messageId
    } catch (e: Exception) {
        Timber.e("Decode error for $path: ${e.message}")
        Timber.e("Response: $responseBody")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
