/*
 * Converts between the Room conversation row and the Conversation model. It turns epoch
 * milliseconds into UTC ISO strings and back with the caller's formatter, and fills defaults where
 * values are missing.
 */
@file:JvmName("ConversationRepositoryKt")

package com.garsavik.android.data

import com.garsavik.android.models.Conversation
import com.garsavik.android.models.ConversationType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun ConversationEntity.toConversation(dateFormat: SimpleDateFormat): Conversation {
    val timestamp = lastMessageAt?.let { dateFormat.format(Date(it)) }

    return Conversation(
        conversationId = id,
        name = name ?: "",
        type = try {
            // The stored lowercase name is uppercased to match the enum, so "direct" becomes
            // DIRECT. An unknown value throws and falls back to DIRECT.
            ConversationType.valueOf(conversationType.uppercase())
        } catch (e: Exception) {
            ConversationType.DIRECT
        },
        unreadCount = unreadCount,
        lastMessage = lastMessage,
        lastMessageAt = timestamp,
        lastMessageSender = lastMessageSender,
        isOnline = isOnline
    )
}

fun Conversation.toEntity(dateFormat: SimpleDateFormat): ConversationEntity {
    // A malformed string yields null instead of failing the write. With the UTC formatter,
    // "1970-01-01T00:00:00.000Z" parses to 0.
    val timestamp = try {
        lastMessageAt?.let { dateFormat.parse(it)?.time }
    } catch (e: Exception) {
        null
    }

    return ConversationEntity(
        id = conversationId,
        name = name,
        conversationType = type.name.lowercase(),
        unreadCount = unreadCount ?: 0,
        lastMessage = lastMessage,
        lastMessageSender = lastMessageSender,
        lastMessageAt = timestamp,
        lastSyncedAt = System.currentTimeMillis(),
        isOnline = isOnline ?: false
    )
}
