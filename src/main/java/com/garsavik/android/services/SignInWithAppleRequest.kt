/*
 * Exchanges a Sign in with Apple identity token for an app session by posting idToken and an
 * optional nonce to the Apple OAuth path, then decoding the reply as a BabbelAuthResponse. No
 * Authorization header is sent. Failures follow the same status, empty-body and decode checks as
 * the anonymous sign-in request.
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

/**
 * Sign in with Apple.
 * POST /auth/oauth/apple with { idToken, nonce }.
 */
internal suspend fun signInWithAppleRequest(
    idToken: String,
    nonce: String?
): BabbelAuthResponse {
    val body = buildJsonObject {
        put("idToken", idToken)
        // A null nonce is omitted from the body, so the server sees only {"idToken":...}.
        nonce?.let { put("nonce", it) }
    }
    val path = "/auth/oauth/apple"

    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-service.example/v1") + path)
        .post(BabbelApiClient.json.encodeToString(JsonObject.serializer(), body).toRequestBody(BabbelApiClient.jsonMediaType))
        .addHeader("Content-Type", "application/json")
        .build()

    val response = BabbelApiClient.client.newCall(request).execute()
    val responseBody = response.body?.string()

    if (!response.isSuccessful) {
        BabbelApiClient.handleError(response.code, responseBody, path)
    }

    // Null or empty bodies raise IOException rather than DecodingError, so callers can tell a
    // missing reply from a malformed one.
    if (responseBody.isNullOrEmpty()) {
        throw IOException("Empty response from $path")
    }

    return try {
        BabbelApiClient.json.decodeFromString<BabbelAuthResponse>(responseBody)
    } catch (e: Exception) {
        Timber.e("Decode error for $path: ${e.message}")
        // The auth response carries tokens, so only its size is logged
        Timber.e("Response length: ${responseBody.length}")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
