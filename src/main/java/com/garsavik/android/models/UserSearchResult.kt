/*
 * Decodes a search hit from snake_case JSON; the getters give non-null views of its optional
 * fields.
 */
package com.garsavik.android.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserSearchResult(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("is_online") val isOnline: Boolean? = null
) {
    val id: String get() = userId
    /**
     * A null display name falls back to "Anonym".
     */
    val name: String get() = displayName ?: "Anonym"
    /**
     * An unknown online state counts as offline.
     */
    val online: Boolean get() = isOnline ?: false
}
