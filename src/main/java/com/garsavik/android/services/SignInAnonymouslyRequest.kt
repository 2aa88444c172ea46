/*
 * Starts an anonymous session by posting an empty JSON object to the anonymous auth path and
 * decoding the reply as a BabbelAuthResponse. No jwt is taken, and the request carries no
 * Authorization header.
 */
package com.garsavik.android.services

import java.io.IOException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

/**
 * Sign in anonymously.
 * POST /auth/anonymous with empty body.
 */
internal suspend fun signInAnonymouslyRequest(): BabbelAuthResponse {
    // An empty builder still serializes to {}, so the POST always has a JSON body.
    val body = buildJsonObject { }
    val path = "/auth/anonymous"

    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-service.example/v1") + path)
        .post(BabbelApiClient.json.encodeToString(JsonObject.serializer(), body).toRequestBody(BabbelApiClient.jsonMediaType))
        .addHeader("Content-Type", "application/json")
        .build()

    val response = BabbelApiClient.client.newCall(request).execute()
    val responseBody = response.body?.string()

    // Non-2xx statuses go to handleError with the raw body before any empty-body check.
    if (!response.isSuccessful) {
        BabbelApiClient.handleError(response.code, responseBody, path)
    }

    if (responseBody.isNullOrEmpty()) {
        throw IOException("Empty response from $path")
    }

    return try {
        BabbelApiClient.json.decodeFromString<BabbelAuthResponse>(responseBody)
    } catch (e: Exception) {
        Timber.e("Decode error for $path: ${e.message}")
        // The auth response carries tokens, so only its size is logged
        Timber.e("Response length: ${responseBody.length}")
        // The decode failure becomes DecodingError, with a fixed message when the exception
        // carries none.
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
