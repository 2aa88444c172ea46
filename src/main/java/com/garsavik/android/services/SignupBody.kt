/*
 * Registers an account by posting email and password as a JSON object to the signup endpoint, then
 * decodes the reply as a BabbelAuthResponse, following the same request, status check and decode
 * sequence as the Google sign-in call.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

internal suspend fun BabbelApiClient.signupBody(email: String, password: String): BabbelAuthResponse {
    val body = buildJsonObject {
        put("email", email)
        put("password", password)
    }
    val url = System.getProperty("garsavik.chatApiUrl", "https://api-prod.chat-backend.example/v1") + "/auth/signup"
    val request = Request.Builder()
        .url(url)
        .post(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
        .addHeader("Content-Type", "application/json")
        .build()

    val response = client.newCall(request).execute()
    val responseBody = response.body?.string()
    if (!response.isSuccessful) {
        // Unsuccessful statuses are passed to handleError with the raw body and the endpoint path,
        // before the empty-body check.
        handleError(response.code, responseBody, "/auth/signup")
    }
    if (responseBody == null || responseBody.isEmpty()) {
        throw IOException("Empty response from /auth/signup")
    }
    return try {
        json.decodeFromString(BabbelAuthResponse.serializer(), responseBody)
    } catch (e: Exception) {
        Timber.e("Decode error for /auth/signup: ${e.message}")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
