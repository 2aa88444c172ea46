/*
 * Serializable group member record that converts to the app's GroupMember model; displayName,
 * isOnline and joinedAt default to null when absent.
 */
package com.garsavik.android.services

import com.garsavik.android.models.GroupMember
import kotlinx.serialization.Serializable

@Serializable
data class BabbelGroupMember(
    val userId: String,
    val displayName: String? = null,
    val isAdmin: Boolean,
    val isOnline: Boolean? = null,
    val joinedAt: String? = null,
) {
    /**
     * Arguments are positional, so their order must match GroupMember's constructor; isOnline is
     * not passed on.
     */
    fun toGroupMember(): GroupMember = GroupMember(
        userId,
        displayName,
        isAdmin,
        joinedAt,
    )
}
