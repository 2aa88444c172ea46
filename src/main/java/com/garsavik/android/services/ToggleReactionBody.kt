/*
 * Toggles an emoji reaction on a message by posting the emoji to that message's reactions path,
 * and returns the added flag from the decoded ReactionToggleResponse. The path is built once and
 * reused for the URL, error reporting and log messages.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

internal suspend fun BabbelApiClient.toggleReactionBody(messageId: String, accessToken: String?, emoji: String): Boolean {
    val body = buildJsonObject {
        put("emoji", emoji)
    }
    val path = "/messages/$messageId/reactions"
    val url = System.getProperty("garsavik.chatApiUrl", "https://api-prod.chat-backend.example/v1") + path
    val requestBuilder = Request.Builder()
        .url(url)
        .post(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
        .addHeader("Content-Type", "application/json")
    // The bearer header is added only when a token is given; a null token sends the request with
    // no Authorization header.
    if (accessToken != null) requestBuilder.addHeader("Authorization", "Bearer $accessToken")

    val response = client.newCall(requestBuilder.build()).execute()
    val responseBody = response.body?.string()
    if (!response.isSuccessful) {
        handleError(response.code, responseBody, path)
    }
    if (responseBody == null || responseBody.isEmpty()) {
        throw IOException("Empty response from $path")
    }
    val res = try {
        json.decodeFromString(ReactionToggleResponse.serializer(), responseBody)
    } catch (e: Exception) {
        Timber.e("Decode error for $path: ${e.message}")
        Timber.e("Response: $responseBody")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
    // The caller gets only the added field; any other fields in the response are dropped.
    return res.added
}
