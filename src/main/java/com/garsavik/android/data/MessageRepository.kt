/*
 * Converts between the domain Message objects and the stored MessageEntity rows, and passes every
 * read, write and delete to the dao. Reads map entities to messages; the flow variant re-maps each
 * list it emits. Writes map messages back to entities under a given conversation id. Storage keeps
 * timestamps as epoch millis and types and sync states as lowercase strings, while Message carries
 * UTC text timestamps and enums. A locally sent message starts as a pending row keyed by
 * clientTempId and is later marked synced with a server id.
 */
package com.garsavik.android.data

import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageType
import com.garsavik.android.models.SyncStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class MessageRepository(private val dao: MessageDao) {

    /**
     * Fixed to UTC so the literal 'Z' is true, e.g. 0 millis formats as 1970-01-01T00:00:00.000Z
     * and parses back to 0. A new instance on each read, as SimpleDateFormat is not thread-safe.
     */
    private val dateFormat get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun getByConversationFlow(conversationId: String): Flow<List<Message>> =
        dao.getByConversationFlow(conversationId).map { entities ->
            entities.map { it.toMessage() }
        }

    suspend fun getByConversation(conversationId: String): List<Message> =
        dao.getByConversation(conversationId).map { it.toMessage() }

    suspend fun getByConversationWithLimit(conversationId: String, limit: Int): List<Message> =
        dao.getByConversationWithLimit(conversationId, limit).map { it.toMessage() }

    suspend fun getByClientTempId(clientTempId: String): Message? =
        dao.getByClientTempId(clientTempId)?.toMessage()

    suspend fun getById(id: String): Message? =
        dao.getById(id)?.toMessage()

    suspend fun getPendingMessages(): List<Message> =
        dao.getPendingMessages().map { it.toMessage() }

    suspend fun insertPending(
        clientTempId: String,
        conversationId: String,
        senderId: String,
        senderName: String,
        content: String,
        messageType: MessageType,
        messageData: String? = null
    ): Message {
        // The row has no server id yet, so toMessage falls back to clientTempId as messageId.
        // createdAt is the current device time.
        val entity = MessageEntity(
            clientTempId = clientTempId,
            id = null,
            conversationId = conversationId,
            senderId = senderId,
            senderName = senderName,
            content = content,
            messageType = messageType.name.lowercase(),
            messageData = messageData,
            createdAt = System.currentTimeMillis(),
            syncStatus = "pending"
        )
        dao.upsert(entity)
        return entity.toMessage()
    }

    suspend fun upsert(message: Message, conversationId: String) {
        dao.upsert(message.toEntity(conversationId))
    }

    suspend fun upsertAll(messages: List<Message>, conversationId: String) {
        dao.upsertAll(messages.map { it.toEntity(conversationId) })
    }

    suspend fun upsertRealtime(message: Message, conversationId: String) {
        // The incoming status is overridden, so a message received live is always stored as
        // "synced".
        val realtimeMsg = message.copy(syncStatus = SyncStatus.SYNCED)
        dao.upsert(realtimeMsg.toEntity(conversationId))
    }

    suspend fun markSynced(clientTempId: String, serverId: String) {
        dao.markSynced(clientTempId, serverId)
    }

    suspend fun updateSyncStatus(clientTempId: String, status: SyncStatus) {
        // The enum name is lowercased, for example PENDING becomes "pending". toMessage only
        // recognises "pending", so any other stored string reads back as SYNCED.
        dao.updateSyncStatus(clientTempId, status.name.lowercase())
    }

    suspend fun deleteByClientTempId(clientTempId: String) {
        dao.deleteByClientTempId(clientTempId)
    }

    suspend fun deleteByConversation(conversationId: String) {
        dao.deleteByConversation(conversationId)
    }

    suspend fun deleteAll() {
        dao.deleteAll()
    }

    private fun parseDate(dateStr: String): Long {
        // Text that cannot be parsed, or a parse that throws, falls back to the current time
        // instead of failing the write. A garbled createdAt therefore becomes "now".
        return try {
            dateFormat.parse(dateStr)?.time ?: System.currentTimeMillis()
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
    }

    private fun formatDate(millis: Long): String =
        dateFormat.format(Date(millis))

    private fun MessageEntity.toMessage(): Message {
        // Malformed JSON in messageData becomes null rather than throwing, so one bad row cannot
        // break a whole list read.
        val parsedData: JsonElement? = messageData?.let {
            try { Json.parseToJsonElement(it) } catch (_: Exception) { null }
        }
        return Message(
            messageId = id ?: clientTempId,
            conversationId = conversationId,
            senderId = senderId,
            senderName = senderName ?: "Okänd",
            content = content,
            messageType = MessageType.values().find {
                it.name.equals(messageType, ignoreCase = true)
            } ?: MessageType.TEXT,
            messageData = parsedData,
            createdAt = formatDate(createdAt),
            true,
            false,
            null,
            clientTempId = clientTempId,
            syncStatus = if (syncStatus == "pending") SyncStatus.PENDING else SyncStatus.SYNCED
        )
    }

    private fun Message.toEntity(forConversationId: String): MessageEntity {
        return MessageEntity(
            clientTempId = clientTempId ?: UUID.randomUUID().toString(),
            id = messageId,
            conversationId = forConversationId,
            senderId = senderId,
            senderName = senderName,
            content = content,
            messageType = messageType.name.lowercase(),
            messageData = messageData?.toString(),
            createdAt = parseDate(createdAt),
            syncStatus = if (syncStatus == SyncStatus.PENDING) "pending" else "synced"
        )
    }
}
