/*
 * Serializable holder for a single conversation ID string, decoded via kotlinx.serialization.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class ConversationIdResponse(
    val conversationId: String
)
