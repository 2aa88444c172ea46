/*
 * Blocks a user by posting an empty JSON object to that user's block path on the IO dispatcher.
 */
package com.garsavik.android.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject

suspend fun BabbelApiClient.blockUser(userId: String, accessToken: String) {
    withContext(Dispatchers.IO) {
        postVoid("/users/$userId/block", buildJsonObject { }, accessToken)
    }
}
