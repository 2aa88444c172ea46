/*
 * Posts email and password as JSON to the login endpoint and decodes the reply into a
 * BabbelAuthResponse on the IO dispatcher. Unlike the calls that take an access token, it builds
 * the OkHttp request itself. It reads the base URL from the garsavik.chatApiUrl system property
 * and falls back to a built-in default.
 */
package com.garsavik.android.services

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

suspend fun BabbelApiClient.login(
    email: String,
    password: String
): BabbelAuthResponse {
    return withContext(Dispatchers.IO) {
        val jsonBody = buildJsonObject {
            put("email", email)
            put("password", password)
        }

        val requestBody = json.encodeToString(JsonObject.serializer(), jsonBody)
            .toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(System.getProperty("garsavik.chatApiUrl", "https://api-prod.chat-service.example/v1") + "/auth/login")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .build()

        val response = client.newCall(request).execute()
        // The body is read once, before the status check, so the same string goes to handleError
        // or to decoding.
        val body = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, body, "/auth/login")
        }

        if (body.isNullOrEmpty()) {
            throw IOException("Empty response from /auth/login")
        }

        try {
            json.decodeFromString<BabbelAuthResponse>(body)
        } catch (e: Exception) {
            // Only the exception message and the body length are logged, never the body itself.
            Timber.e("Decode error for /auth/login: ${e.message}")
            Timber.e("Response length: ${body.length}")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }
}
