/*
 * Serializable user search hit that converts into the app's UserSearchResult model.
 */
package com.garsavik.android.services

import com.garsavik.android.models.UserSearchResult
import kotlinx.serialization.Serializable

@Serializable
data class BabbelUserSearchResult(
    val id: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val isOnline: Boolean? = null,
) {
    /**
     * Arguments are passed by position, so their order must match UserSearchResult's constructor;
     * avatarUrl is not carried over.
     */
    fun toUserSearchResult() = UserSearchResult(
        id,
        displayName,
        isOnline,
    )
}
