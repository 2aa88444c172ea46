/*
 * Downloads the current user's data export as raw bytes with a blocking, authorized GET, turning
 * any non-success status or a missing body into a server error.
 */
package com.garsavik.android.services

import okhttp3.Request

internal fun BabbelApiClient.exportUserDataCall(accessToken: String): ByteArray {
    // The base URL comes from the garsavik.chatApiUrl system property, with the default used when
    // it is unset.
    val request = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api.messaging.example/v1") + "/users/me/export")
        .get()
        .addHeader("Authorization", "Bearer $accessToken")
        .build()
    val response = client.newCall(request).execute()
    if (!response.isSuccessful) {
        val errorBody = response.body?.string() ?: ""
        throw BabbelApiError.ServerError("Export failed: $errorBody")
    }
    return response.body?.bytes() ?: throw BabbelApiError.ServerError("Empty response")
}
