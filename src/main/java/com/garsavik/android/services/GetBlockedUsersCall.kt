/*
 * Fetches the blocked-user list with a blocking GET, adding a bearer token only when one is given.
 * A failed status goes to handleError, an empty body raises IOException, and JSON that cannot be
 * decoded is logged and rethrown as a decoding error.
 */
package com.garsavik.android.services

import java.io.IOException

import okhttp3.Request

import timber.log.Timber

internal fun BabbelApiClient.getBlockedUsersCall(accessToken: String?): List<BabbelBlockedUser> {
    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.messaging.example/v1") + "/users/blocked")
        .get()
        .addHeader("Content-Type", "application/json")

    if (accessToken != null) {
        request.addHeader("Authorization", "Bearer $accessToken")
    }

    val response = client.newCall(request.build()).execute()
    // The body is read once here, so the same text serves both the error path and decoding.
    val body = response.body?.string()
    if (!response.isSuccessful) {
        // handleError always throws
        handleError(response.code, body, "/users/blocked")
    }
    val jsonBody = body?.takeIf { it.isNotEmpty() } ?: throw IOException("Empty response from /users/blocked")
    try {
        return json.decodeFromString<List<BabbelBlockedUser>>(jsonBody)
    } catch (e: Exception) {
        Timber.e("Decode error for /users/blocked: ${e.message}")
        Timber.e("Response: $jsonBody")
        // A decoder failure with no message still yields a DecodingError, using the fixed fallback
        // text.
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
