/*
 * Registers a push token with the chat API by posting token, platform and app as JSON to the
 * device-token path and decoding the reply as a DeviceTokenResponse. The base URL comes from the
 * garsavik.chatApiUrl system property, falling back to a built-in default. The shared
 * BabbelApiClient supplies the HTTP client, JSON codec, media type and error handling.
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
 * Register device token request.
 * POST /notifications/device-tokens
 */
internal suspend fun registerDeviceTokenRequest(
    jwt: String?,
    token: String,
    platform: String,
    app: String
): DeviceTokenResponse {
    // All three fields are always sent, so an empty string reaches the server as an empty value
    // rather than being dropped.
    val body = buildJsonObject {
        put("token", token)
        put("platform", platform)
        put("app", app)
    }
    val path = "/notifications/device-tokens"

    // A null jwt leaves out the Authorization header; otherwise the token is sent as "Bearer
    // <jwt>".
    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-service.example/v1") + path)
        .post(BabbelApiClient.json.encodeToString(JsonObject.serializer(), body).toRequestBody(BabbelApiClient.jsonMediaType))
        .addHeader("Content-Type", "application/json")
        .apply { jwt?.let { addHeader("Authorization", "Bearer $it") } }
        .build()

    val response = BabbelApiClient.client.newCall(request).execute()
    // string() reads the whole body into memory and closes it, and body is null when the response
    // has none.
    val responseBody = response.body?.string()

    if (!response.isSuccessful) {
        BabbelApiClient.handleError(response.code, responseBody, path)
    }

    // Null and zero-length bodies both fail here, which also lets the decoder below treat
    // responseBody as non-null.
    if (responseBody.isNullOrEmpty()) {
        throw IOException("Empty response from $path")
    }

    return try {
        BabbelApiClient.json.decodeFromString<DeviceTokenResponse>(responseBody)
    } catch (e: Exception) {
        // Any decode failure is logged with the full raw body and rethrown as DecodingError, with
        // a fixed message when the exception carries none.
        Timber.e("Decode error for $path: ${e.message}")
        Timber.e("Response: $responseBody")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
