package com.garsavik.android.services

import kotlinx.serialization.Serializable

/**
 * Wrapper of the group member list reply; members has no default.
 */
@Serializable
data class BabbelGroupMembersResponse(
    val members: List<BabbelGroupMember>
)
