package com.garsavik.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One cached message, keyed by clientTempId; id stays null until the server assigns one.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey
    val clientTempId: String,
    val id: String?,
    val conversationId: String,
    val senderId: String,
    val senderName: String?,
    val content: String?,
    val messageType: String, // lowercase MessageType name
    val messageData: String?, // JSON text
    val createdAt: Long, // Unix timestamp in milliseconds
    val syncStatus: String // "pending" or "synced"
)
