package com.garsavik.android.services

import kotlinx.serialization.Serializable

/**
 * Wrapper of the blocked user list reply; blockedUsers has no default.
 */
@Serializable
data class BabbelBlockedUsersResponse(
    val blockedUsers: List<BabbelBlockedUser>
)
