/*
 * Posts a Google ID token as JSON to the Google OAuth sign-in endpoint and decodes the reply into
 * a BabbelAuthResponse. The base address comes from the garsavik.chatApiUrl system property, or a
 * built-in default when it is unset, and the endpoint path is appended to it.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

internal suspend fun BabbelApiClient.signInWithGoogleBody(idToken: String): BabbelAuthResponse {
    val body = buildJsonObject { put("idToken", idToken) }
    val url = System.getProperty("garsavik.chatApiUrl", "https://api-prod.chat-backend.example/v1") + "/auth/oauth/google"
    val request = Request.Builder()
        .url(url)
        .post(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
        .addHeader("Content-Type", "application/json")
        .build()

    val response = client.newCall(request).execute()
    // The body is read once into a string so the same text can serve both error reporting and
    // decoding.
    val responseBody = response.body?.string()
    if (!response.isSuccessful) {
        handleError(response.code, responseBody, "/auth/oauth/google")
    }
    // A null or zero-length body becomes an IOException before any decoding is tried.
    if (responseBody == null || responseBody.isEmpty()) {
        throw IOException("Empty response from /auth/oauth/google")
    }
    return try {
        json.decodeFromString(BabbelAuthResponse.serializer(), responseBody)
    } catch (e: Exception) {
        Timber.e("Decode error for /auth/oauth/google: ${e.message}")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
