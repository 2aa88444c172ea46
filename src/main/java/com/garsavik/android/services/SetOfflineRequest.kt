package com.garsavik.android.services

import kotlinx.serialization.json.buildJsonObject

/** POST /users/offline – mark current user offline. */
internal suspend fun setOfflineRequest(jwt: String?) {
    // An empty object still encodes as "{}", so the POST carries a body.
    val body = buildJsonObject { }
    BabbelApiClient.postVoid("/users/offline", body, jwt)
}
