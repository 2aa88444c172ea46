/*
 * Searches users by free text by URL-encoding the query into the q parameter of a GET to the user
 * search path. The JSON array reply is decoded into a list of BabbelUserSearchResult, and failures
 * go through the same status, empty-body and decode checks as the other request functions.
 */
package com.garsavik.android.services

import java.io.IOException
import java.net.URLEncoder

import kotlinx.serialization.builtins.ListSerializer

import okhttp3.Request

import timber.log.Timber

/** GET /users/search?q=... */
internal suspend fun searchUsersRequest(
    query: String,
    jwt: String?
): List<BabbelUserSearchResult> {
    // Form encoding turns "ann lee" into "ann+lee" and "a&b" into "a%26b", so an ampersand stays
    // part of q, and an empty query sends "q=" with nothing after it.
    val encoded = URLEncoder.encode(query, "UTF-8")
    val path = "/users/search?q=$encoded"

    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.chat-service.example/v1") + path)
        .get()
        .addHeader("Content-Type", "application/json")
        .apply { jwt?.let { addHeader("Authorization", "Bearer $it") } }
        .build()

    val response = BabbelApiClient.client.newCall(request).execute()
    val body = response.body?.string()

    if (!response.isSuccessful) {
        BabbelApiClient.handleError(response.code, body, path)
    }

    if (body.isNullOrEmpty()) {
        throw IOException("Empty response from $path")
    }

    return try {
        BabbelApiClient.json.decodeFromString(ListSerializer(BabbelUserSearchResult.serializer()), body)
    } catch (e: Exception) {
        Timber.e("Decode error for $path: ${e.message}")
        Timber.e("Response: $body")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
