package com.garsavik.android.services

import kotlinx.serialization.Serializable

/**
 * The new group's id arrives as id or as conversationId; either may be absent.
 */
@Serializable
data class BabbelConversationCreateResponse(
    val id: String? = null,
    val conversationId: String? = null,
)
