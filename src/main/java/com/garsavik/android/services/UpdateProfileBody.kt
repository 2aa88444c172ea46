/*
 * Sends a partial profile update for the given user through patchVoid.
 */
package com.garsavik.android.services

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun BabbelApiClient.updateProfileBody(userId: String, accessToken: String?, displayName: String?) {
    // A null displayName leaves the key out, so the body becomes an empty object.
    val body = buildJsonObject {
        displayName?.let { put("displayName", it) }
    }
    patchVoid("/profiles/$userId", body, accessToken)
}
