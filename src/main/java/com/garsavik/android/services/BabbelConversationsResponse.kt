package com.garsavik.android.services

import kotlinx.serialization.Serializable

/**
 * Wrapper of the conversation list reply; conversations has no default.
 */
@Serializable
data class BabbelConversationsResponse(
    val conversations: List<BabbelConversation>
)
