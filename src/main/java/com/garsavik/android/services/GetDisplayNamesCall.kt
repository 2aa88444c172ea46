/*
 * Looks up display names for many user ids in one POST and returns the displayNames map from the
 * response. Errors follow the same pattern as the list calls: handleError on a failed status,
 * IOException on an empty body, and a logged DecodingError on bad JSON.
 */
package com.garsavik.android.services

import java.io.IOException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

internal fun BabbelApiClient.getDisplayNamesCall(userIds: List<String>): Map<String, String> {
    // An empty id list returns an empty map at once, so no request is made.
    if (userIds.isEmpty()) return emptyMap()

    val body = buildJsonObject {
        // For ids a and b the body is {"userIds":["a","b"]}, in the order of the input list.
        put("userIds", buildJsonArray { userIds.forEach { add(it) } })
    }
    val requestBody = json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType)
    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.messaging.example/v1") + "/profiles/batch")
        .post(requestBody)
        .addHeader("Content-Type", "application/json")
        .build()

    val response = client.newCall(request).execute()
    val respBody = response.body?.string()
    if (!response.isSuccessful) {
        // handleError always throws
        handleError(response.code, respBody, "/profiles/batch")
    }
    val jsonBody = respBody?.takeIf { it.isNotEmpty() } ?: throw IOException("Empty response from /profiles/batch")
    return try {
        // Only the displayNames field is kept, so ids the server leaves out are simply absent from
        // the returned map.
        json.decodeFromString<DisplayNamesResponse>(jsonBody).displayNames
    } catch (e: Exception) {
        Timber.e("Decode error for /profiles/batch: ${e.message}")
        Timber.e("Response: $jsonBody")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
