/*
 * Holds a serializable chat message payload and turns its string type and optional fields into the
 * app's Message model through toMessage.
 */
package com.garsavik.android.services

import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Serializable message payload that can be converted to a [Message]. */
@Serializable
data class BabbelMessage(
    val messageId: String,
    val conversationId: String,
    val senderId: String,
    val senderName: String? = null,
    val content: String? = null,
    val messageType: String,
    val messageData: JsonObject? = null,
    val createdAt: String,
    val isMine: Boolean? = null,
    val isRead: Boolean? = null,
    val isStreaming: Boolean? = null,
) {
    /**
     * Builds a Message from the fields in constructor order. The messageType match is exact and
     * case-sensitive, so "sticker" gives STICKER, but "Sticker" or an unknown value such as "poll"
     * falls back to TEXT. A null senderName becomes "Anonym", null isMine and isRead become false,
     * and the last argument is always null.
     */
    fun toMessage(): Message =
        Message(
            messageId,
            conversationId,
            senderId,
            senderName ?: "Anonym",
            content,
            when (messageType) {
                "sticker" -> MessageType.STICKER
                "rich" -> MessageType.RICH
                "score_card" -> MessageType.SCORE_CARD
                "location" -> MessageType.LOCATION
                else -> MessageType.TEXT
            },
            messageData,
            createdAt,
            isMine ?: false,
            isRead ?: false,
            null,
        )
}
