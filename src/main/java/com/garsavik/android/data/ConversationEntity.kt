package com.garsavik.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per conversation, keyed by id; time fields hold epoch milliseconds rather than ISO
 * strings.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey
    val id: String,
    val name: String?,
    val conversationType: String, // lowercase ConversationType name
    val unreadCount: Int,
    val lastMessage: String?,
    val lastMessageSender: String?,
    val lastMessageAt: Long?, // Unix timestamp in milliseconds
    val lastSyncedAt: Long?, // Unix timestamp in milliseconds
    val isOnline: Boolean = false
)
