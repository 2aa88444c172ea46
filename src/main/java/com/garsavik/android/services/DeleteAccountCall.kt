/*
 * Deletes the account at /auth/account by sending the password and confirmation as a JSON body,
 * authorized with the given access token.
 */
package com.garsavik.android.services

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun BabbelApiClient.deleteAccountCall(accessToken: String, password: String, confirmation: String) {
    val body = buildJsonObject {
        put("password", password)
        put("confirmation", confirmation)
    }
    deleteWithBody("/auth/account", body, accessToken)
}
