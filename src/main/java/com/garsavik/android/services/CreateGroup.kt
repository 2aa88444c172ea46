/*
 * Creates a group conversation from a name and a list of member IDs with a POST, and returns the
 * new conversation's ID from the reply. It follows the same steps as the password change: a
 * configurable base URL, a bearer token only when one is present, handleError for non-success
 * codes, IOException for an empty body and DecodingError for a body that won't decode.
 */
package com.garsavik.android.services

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

suspend fun BabbelApiClient.createGroup(accessToken: String?, name: String, memberIds: List<String>): String = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
        put("name", name)
        // Each ID becomes one array string, in order. For example, name "Team" with ["a","b"]
        // gives {"name":"Team","memberIds":["a","b"]}, and an empty list sends an empty array.
        putJsonArray("memberIds") { memberIds.forEach { add(it) } }
    }
    val requestBody = json.encodeToString(JsonObject.serializer(), body)
        .toRequestBody(jsonMediaType)

    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-service.example/v1") + "/conversations/group")
        .post(requestBody)
        .addHeader("Content-Type", "application/json")
        .apply { if (accessToken != null) addHeader("Authorization", "Bearer $accessToken") }
        .build()

    val response = client.newCall(request).execute()
    val responseBody = response.body?.string()

    if (!response.isSuccessful) {
        handleError(response.code, responseBody, "/conversations/group")
    }

    if (responseBody.isNullOrEmpty()) {
        throw IOException("Empty response from /conversations/group")
    }

    try {
        // Only conversationId is kept from the reply; as the try's value, it is what the function
        // returns.
        json.decodeFromString<ConversationIdResponse>(responseBody).conversationId
    } catch (e: Exception) {
        Timber.e("Decode error for /conversations/group: ${e.message}")
        Timber.e("Response: $responseBody")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
