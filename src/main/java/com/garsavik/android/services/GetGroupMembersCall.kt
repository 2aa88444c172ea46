/*
 * Lists the members of one conversation with a blocking GET to its members path, attaching a
 * bearer token only when one is provided. A non-success status is handed to handleError, an empty
 * body throws IOException, and JSON that fails to decode is logged with the raw response and
 * rethrown as DecodingError.
 */
package com.garsavik.android.services

import java.io.IOException

import okhttp3.Request

import timber.log.Timber

internal fun BabbelApiClient.getGroupMembersCall(conversationId: String, accessToken: String?): List<BabbelGroupMember> {
    // For conversation id c1 the path is /conversations/c1/members, which is also used in the
    // error and log messages.
    val path = "/conversations/$conversationId/members"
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
    val jsonBody = body?.takeIf { it.isNotEmpty() } ?: throw IOException("Empty response from $path")
    try {
        return json.decodeFromString<List<BabbelGroupMember>>(jsonBody)
    } catch (e: Exception) {
        Timber.e("Decode error for $path: ${e.message}")
        Timber.e("Response: $jsonBody")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
