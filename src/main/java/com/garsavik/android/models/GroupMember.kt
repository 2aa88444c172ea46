package com.garsavik.android.models

/**
 * A member of a group conversation; joinedAt is the server's ISO timestamp.
 */
data class GroupMember(
    val userId: String,
    val displayName: String?,
    val isAdmin: Boolean,
    val joinedAt: String?
)
