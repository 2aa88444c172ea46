/*
 * Adds one user to a conversation by posting a body of the form {"userId": id} to its members
 * path, on the IO dispatcher so the call leaves the caller's thread.
 */
package com.garsavik.android.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun BabbelApiClient.addGroupMember(conversationId: String, accessToken: String, userId: String) {
    withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("userId", userId)
        }
        postVoid("/conversations/$conversationId/members", body, accessToken)
    }
}
