/*
 * Posts an empty JSON object to the logout endpoint with the given access token, on the IO
 * dispatcher.
 */
package com.garsavik.android.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject

suspend fun BabbelApiClient.logout(accessToken: String) {
    withContext(Dispatchers.IO) {
        postVoid("/auth/logout", body = buildJsonObject {}, accessToken = accessToken)
    }
}
