/*
 * Reports presence by sending an empty JSON object to the presence path through postVoid.
 */
package com.garsavik.android.services

import kotlinx.serialization.json.buildJsonObject

internal suspend fun BabbelApiClient.updatePresenceBody(accessToken: String?) {
    postVoid("/users/presence", buildJsonObject {}, accessToken)
}
