/*
 * Exposes stored conversations as Conversation models by delegating to ConversationDao and passing
 * every row through the mapping extensions. Reads convert on each query or Flow emission. Writes
 * convert models back to entities, which stamps lastSyncedAt with the current time.
 */
package com.garsavik.android.data

import com.garsavik.android.models.Conversation
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ConversationRepository(private val dao: ConversationDao) {

    /**
     * Matches the UTC ISO strings carried by Conversation. SimpleDateFormat is not thread-safe, so
     * each read of this property makes a new instance.
     */
    private val dateFormat get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun getAllFlow(): Flow<List<Conversation>> {
        // Each emission from the DAO Flow is remapped as a whole list, so observers get a freshly
        // converted list whenever Room reports the table changed.
        return dao.getAllFlow().map { entities ->
            entities.map { it.toConversation(dateFormat) }
        }
    }

    suspend fun getAll(): List<Conversation> {
        return dao.getAll().map { it.toConversation(dateFormat) }
    }

    suspend fun getById(id: String): Conversation? {
        return dao.getById(id)?.toConversation(dateFormat)
    }

    /**
     * Goes through toEntity, so lastSyncedAt becomes now, and a lastMessageAt string that fails to
     * parse is stored as null.
     */
    suspend fun upsert(conversation: Conversation) {
        dao.upsert(conversation.toEntity(dateFormat))
    }

    suspend fun upsertAll(conversations: List<Conversation>) {
        dao.upsertAll(conversations.map { it.toEntity(dateFormat) })
    }

    suspend fun updateUnreadCount(id: String, count: Int) {
        dao.updateUnreadCount(id, count)
    }

    suspend fun updateLastMessage(id: String, message: String?, sender: String?, timestamp: Long?) {
        dao.updateLastMessage(id, message, sender, timestamp)
    }

    suspend fun updateLastSyncedAt(id: String, timestamp: Long) {
        dao.updateLastSyncedAt(id, timestamp)
    }

    suspend fun delete(id: String) {
        dao.delete(id)
    }

    suspend fun deleteAll() {
        dao.deleteAll()
    }
}
