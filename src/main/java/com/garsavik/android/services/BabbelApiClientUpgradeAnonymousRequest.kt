/*
 * Adds a call that upgrades an anonymous account to email and password by POSTing to
 * /auth/anonymous/upgrade, with the anonymous token sent as a Bearer header rather than in the
 * body. It uses the client's shared OkHttpClient, Json and handleError but builds the request and
 * decodes the reply itself.
 */
package com.garsavik.android.services

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

/**
 * POST /auth/anonymous/upgrade.
 * Sends the anonymousAccessToken as a Bearer token when present.
 */
suspend fun BabbelApiClient.upgradeAnonymous(
    anonymousAccessToken: String?,
    email: String,
    password: String,
    displayName: String?,
): BabbelAuthResponse = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
        put("email", email)
        put("password", password)
        // The displayName key is left out when the value is null, empty or whitespace only, so " "
        // sends no displayName at all.
        if (!displayName.isNullOrBlank()) {
            put("displayName", displayName)
        }
    }

    // The base URL is read from the same system property on every call, and its own default
    // applies when the property is unset.
    val builder = Request.Builder()
        .url(System.getProperty("garsavik.chatApiUrl", "https://api-prod.chat-service.example/v1") + "/auth/anonymous/upgrade")
        .post(json.encodeToString(body).toRequestBody(BabbelApiClient.jsonMediaType))
        .addHeader("Content-Type", "application/json")

    // With a null token the request goes out with no Authorization header.
    if (anonymousAccessToken != null) {
        builder.addHeader("Authorization", "Bearer $anonymousAccessToken")
    }

    val response = client.newCall(builder.build()).execute()
    val responseBody = response.body?.string()

    if (!response.isSuccessful) {
        handleError(response.code, responseBody, "/auth/anonymous/upgrade")
    }

    if (responseBody.isNullOrEmpty()) {
        throw IOException("Empty response from /auth/anonymous/upgrade")
    }

    // This try is the last expression of the withContext block, so the decoded value becomes the
    // function's result.
    try {
        json.decodeFromString<BabbelAuthResponse>(responseBody)
    } catch (e: Exception) {
        Timber.e("Decode error for /auth/anonymous/upgrade: ${e.message}")
        // The body carries auth tokens, so only its size is logged
        Timber.e("Response length: ${responseBody.length}")
        throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
    }
}
