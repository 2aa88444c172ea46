/*
 * Leaves a conversation, or removes or blocks a member in it, on the IO dispatcher. The same leave
 * path gets either a POST with a JSON body or a DELETE with no body.
 */
package com.garsavik.android.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun BabbelApiClient.leaveGroup(
    conversationId: String,
    removeUserId: String? = null,
    block: Boolean = false,
    accessToken: String
) {
    withContext(Dispatchers.IO) {
        // A blank or whitespace-only removeUserId becomes empty. So "  " with block=false goes to
        // the DELETE branch.
        val trimmed = removeUserId?.trim().orEmpty()
        // Removing a member or blocking needs a POST body; a plain leave uses DELETE
        if (trimmed.isNotEmpty() || block) {
            postVoid(
                "/conversations/$conversationId/leave",
                body = buildJsonObject {
                    if (trimmed.isNotEmpty()) put("userId", trimmed)
                    if (block) put("block", true)
                },
                accessToken = accessToken
            )
        } else {
            deleteVoid("/conversations/$conversationId/leave", accessToken = accessToken)
        }
    }
}
