/*
 * Describes one chat message as carried in JSON, mapping snake_case keys onto Kotlin properties
 * through kotlinx.serialization, plus two fields kept only on the client.
 */
package com.garsavik.android.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * Decoding fails when message_id, sender_id, sender_name, message_type or created_at is missing;
 * every other field falls back to its default, and message_data is kept as raw JSON.
 */
@Serializable
data class Message(
    @SerialName("message_id")
    val messageId: String,
    @SerialName("conversation_id")
    val conversationId: String? = null,
    @SerialName("sender_id")
    val senderId: String,
    @SerialName("sender_name")
    val senderName: String,
    val content: String? = null,
    @SerialName("message_type")
    val messageType: MessageType,
    @SerialName("message_data")
    val messageData: JsonElement? = null,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("is_mine")
    var isMine: Boolean = false,
    @SerialName("is_read")
    var isRead: Boolean = false,
    @SerialName("read_by")
    val readBy: List<String>? = null,
    // Client-side fields for local state only; @Transient keeps them out of serialization.
    @Transient
    val clientTempId: String? = null, 

    @Transient
    val syncStatus: SyncStatus = SyncStatus.SYNCED
)
