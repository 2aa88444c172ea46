/*
 * Holds a serializable profile record in which every field except id may be absent, and converts
 * it into the app's Profile with missing flags turned into false.
 */
package com.garsavik.android.services

import com.garsavik.android.models.Profile
import kotlinx.serialization.Serializable

@Serializable
data class BabbelProfile(
    val id: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val lastSeenAt: String? = null,
    val isOnline: Boolean? = null,
    val isBot: Boolean? = null,
    val isAdmin: Boolean? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * Nulls become false, so a record that has no isAdmin maps to isAdmin = false. avatarUrl,
     * isBot, createdAt and updatedAt are not carried over.
     */
    fun toProfile(): Profile = Profile(
        id = id,
        displayName = displayName,
        isAdmin = isAdmin ?: false,
        isOnline = isOnline ?: false,
        lastSeenAt = lastSeenAt,
    )
}
