/*
 * Asks the chat API whether a display name is free and returns the decoded available flag. The
 * name goes as a query parameter on a GET with no Authorization header. Non-success codes go to
 * handleError first, an empty body raises IOException, and a body that won't decode becomes a
 * DecodingError.
 */
package com.garsavik.android.services

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import timber.log.Timber

suspend fun BabbelApiClient.checkDisplayNameAvailable(name: String): Boolean = withContext(Dispatchers.IO) {
    // Uses form-style encoding, so "Ann Lee" is sent as name=Ann+Lee.
    val encoded = URLEncoder.encode(name, "UTF-8")
    val path = "/profiles/check-name?name=$encoded"
    val request = Request.Builder().url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-service.example/v1") + path).get().addHeader("Content-Type", "application/json").build()
    val response = client.newCall(request).execute()
    val body = response.body?.string()
    if (!response.isSuccessful) handleError(response.code, body, path)
    if (body.isNullOrEmpty()) throw IOException("Empty response from $path")
    val result = try { json.decodeFromString<AvailabilityResponse>(body) } catch (e: Exception) {
        Timber.e("Decode error for $path: ${e.message}"); Timber.e("Response: $body")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
    result.available
}
