/*
 * Maps one serializable conversation record from the Babbel service into the app's Conversation
 * model, filling a default name, choosing the conversation type from a string and parsing the
 * member status into an enum.
 */
package com.garsavik.android.services

import com.garsavik.android.models.Conversation
import com.garsavik.android.models.ConversationMemberStatus
import com.garsavik.android.models.ConversationType
import kotlinx.serialization.Serializable

/**
 * Conversation entry from the Babbel service.
 */
@Serializable
data class BabbelConversation(
    val conversationId: String,
    val type: String,
    val name: String? = null,
    val lastMessage: String? = null,
    val lastMessageAt: String? = null,
    val unreadCount: Int? = null,
    val memberNames: List<String>? = null,
    val isOnline: Boolean? = null,
    val otherUserId: String? = null,
    val messageCount: Int? = null,
    val memberStatus: String? = null,
    val invitedBy: String? = null,
    val invitedByName: String? = null
) {
    /**
     * Builds a fresh Conversation on each call, copying the nullable counts, member list and
     * invite fields through unchanged.
     */
    fun toConversation(): Conversation {
        // Unknown status values map to null
        val status = memberStatus?.let {
            try {
                // Uppercasing first lets lowercase or mixed-case input such as "accepted" match a
                // constant named "ACCEPTED".
                ConversationMemberStatus.valueOf(it.uppercase())
            } catch (_: Exception) {
                null
            }
        }
        // Only the exact lowercase "group" yields GROUP; "Group", an empty string or any other
        // value becomes DIRECT.
        return Conversation(
            conversationId,
            name ?: "Konversation",
            if (type == "group") ConversationType.GROUP else ConversationType.DIRECT,
            unreadCount,
            lastMessage,
            lastMessageAt,
            null,
            isOnline,
            memberNames,
            messageCount = messageCount,
            otherUserId = otherUserId,
            memberStatus = status,
            invitedBy = invitedBy,
            invitedByName = invitedByName
        )
    }
}
