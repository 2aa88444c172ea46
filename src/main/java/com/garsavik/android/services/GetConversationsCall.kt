/*
 * Fetches conversations filtered by status with a blocking GET, with an optional bearer token. A
 * failed status is handed to handleError, an empty body throws IOException, and JSON that fails to
 * decode is logged with the raw response and rethrown as DecodingError.
 */
package com.garsavik.android.services

import java.io.IOException

import okhttp3.Request

import timber.log.Timber

internal fun BabbelApiClient.getConversationsCall(status: String, accessToken: String?): List<BabbelConversation> {
    // The status is inserted as given, so status active yields /conversations?status=active; the
    // same path string also labels the error and log messages.
    val path = "/conversations?status=$status"
    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.messaging.example/v1") + path)
        .get()
        .addHeader("Content-Type", "application/json")

    if (accessToken != null) {
        request.addHeader("Authorization", "Bearer $accessToken")
    }

    val response = client.newCall(request.build()).execute()
    val body = response.body?.string()
    if (!response.isSuccessful) {
        // handleError always throws
        handleError(response.code, body, path)
    }
    // A null body and an empty body are treated alike and never reach the decoder.
    val jsonBody = body?.takeIf { it.isNotEmpty() } ?: throw IOException("Empty response from $path")
    try {
        return json.decodeFromString<List<BabbelConversation>>(jsonBody)
    } catch (e: Exception) {
        Timber.e("Decode error for $path: ${e.message}")
        Timber.e("Response: $jsonBody")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
