/*
 * Follows the same flow as the plain refresh call but posts the refresh token to the supabase
 * refresh path under auth. It returns a BabbelAuthResponse decoded on the IO dispatcher.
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

suspend fun BabbelApiClient.refreshSupabaseSession(refreshToken: String): BabbelAuthResponse {
    return withContext(Dispatchers.IO) {
        val jsonBody = buildJsonObject {
            put("refreshToken", refreshToken)
        }

        val requestBody = json.encodeToString(JsonObject.serializer(), jsonBody)
            .toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(System.getProperty("garsavik.chatApiUrl", "https://api-prod.chat-service.example/v1") + "/auth/supabase/refresh")
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .build()

        // execute() blocks the calling thread, which is why the whole call runs inside
        // withContext(Dispatchers.IO).
        val response = client.newCall(request).execute()
        val body = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, body, "/auth/supabase/refresh")
        }

        // isNullOrEmpty covers both a missing body and an empty string, and either one raises
        // IOException.
        if (body.isNullOrEmpty()) {
            throw IOException("Empty response from /auth/supabase/refresh")
        }

        try {
            json.decodeFromString<BabbelAuthResponse>(body)
        } catch (e: Exception) {
            Timber.e("Decode error for /auth/supabase/refresh: ${e.message}")
            Timber.e("Response length: ${body.length}")
            // A decode failure surfaces as BabbelApiError.DecodingError, with a fixed fallback
            // text when the exception has no message.
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }
}
