/*
 * Exchanges a refresh token for a new BabbelAuthResponse by posting it as JSON to the refresh
 * endpoint on the IO dispatcher. The request is built directly with OkHttp and carries no access
 * token. The base URL comes from the garsavik.chatApiUrl system property or its default. The steps
 * mirror login, with only the body and path differing.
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

suspend fun BabbelApiClient.refresh(refreshToken: String): BabbelAuthResponse {
    return withContext(Dispatchers.IO) {
        val jsonBody = buildJsonObject {
            put("refreshToken", refreshToken)
        }

        val requestBody = json.encodeToString(JsonObject.serializer(), jsonBody)
            .toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(System.getProperty("garsavik.chatApiUrl", "https://api-prod.chat-service.example/v1") + "/auth/refresh")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, body, "/auth/refresh")
        }

        // A successful status with no body still fails, raised as IOException rather than as a
        // decoding error.
        if (body.isNullOrEmpty()) {
            throw IOException("Empty response from /auth/refresh")
        }

        try {
            json.decodeFromString<BabbelAuthResponse>(body)
        } catch (e: Exception) {
            Timber.e("Decode error for /auth/refresh: ${e.message}")
            Timber.e("Response length: ${body.length}")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }
}
