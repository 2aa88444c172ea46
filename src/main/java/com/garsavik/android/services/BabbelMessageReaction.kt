/*
 * Holds a reaction decoded through kotlinx.serialization and converts it into a MessageReaction
 * model.
 */
package com.garsavik.android.services

import com.garsavik.android.models.MessageReaction
import kotlinx.serialization.Serializable

@Serializable
data class BabbelMessageReaction(
    val messageId: String,
    val emoji: String,
    val count: Int,
    val userReacted: Boolean,
) {
    /**
     * Copies all four fields across by name without changing them, so count and emoji pass through
     * as received.
     */
    fun toMessageReaction() = MessageReaction(
        messageId = messageId,
        emoji = emoji,
        count = count,
        userReacted = userReacted,
    )
}
