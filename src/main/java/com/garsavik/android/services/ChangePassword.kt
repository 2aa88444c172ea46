/*
 * Changes the user's password with a PUT that carries the current and new password, then decodes
 * the reply as a BabbelAuthResponse. Unlike the postVoid callers, it builds the request itself. It
 * then handles the base URL, the optional bearer token, the status check, the empty-body check and
 * decode failures in that order.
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

suspend fun BabbelApiClient.changePassword(
    accessToken: String?,
    currentPassword: String,
    newPassword: String
): BabbelAuthResponse = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
        put("currentPassword", currentPassword)
        put("password", newPassword)
    }
    val requestBody = json.encodeToString(JsonObject.serializer(), body)
        .toRequestBody(jsonMediaType)

    // The base URL comes from the garsavik.chatApiUrl system property, with a built-in default,
    // and the Authorization header is added only when a token is given.
    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-service.example/v1") + "/auth/password")
        .put(requestBody)
        .addHeader("Content-Type", "application/json")
        .apply { if (accessToken != null) addHeader("Authorization", "Bearer $accessToken") }
        .build()

    val response = client.newCall(request).execute()
    val responseBody = response.body?.string()

    if (!response.isSuccessful) {
        handleError(response.code, responseBody, "/auth/password")
    }

    // A successful reply with no body still fails here, because the function must return a decoded
    // BabbelAuthResponse.
    if (responseBody.isNullOrEmpty()) {
        throw IOException("Empty response from /auth/password")
    }

    try {
        json.decodeFromString<BabbelAuthResponse>(responseBody)
    } catch (e: Exception) {
        Timber.e("Decode error for /auth/password: ${e.message}")
        // The body may carry auth tokens, so only its size is logged
        Timber.e("Response length: ${responseBody.length}")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
