/*
 * Serializable record of a blocked user, where only userId is required and the other fields
 * default to null.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class BabbelBlockedUser(
    val userId: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val blockedAt: String? = null,
)
