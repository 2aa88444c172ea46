/*
 * Unblocks a user by passing that user's block path and the optional token to deleteVoid.
 */
package com.garsavik.android.services

internal suspend fun BabbelApiClient.unblockUserBody(userId: String, accessToken: String?) {
    deleteVoid("/users/$userId/block", accessToken)
}
