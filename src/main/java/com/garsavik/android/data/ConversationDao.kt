/*
 * Room queries over the conversations table: list reads sorted by last activity, whole-row
 * upserts, and single-column updates and deletes keyed by id.
 */
package com.garsavik.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {

    /**
     * Newest activity first; conversations without messages come last.
     */
    @Query("SELECT * FROM conversations ORDER BY lastMessageAt IS NULL, lastMessageAt DESC")
    fun getAllFlow(): Flow<List<ConversationEntity>>

    /**
     * Same order as getAllFlow, but read once. In SQLite lastMessageAt IS NULL gives 0 or 1, so
     * rows with a time (0) sort before rows without one (1), and within each group the newest
     * comes first.
     */
    @Query("SELECT * FROM conversations ORDER BY lastMessageAt IS NULL, lastMessageAt DESC")
    suspend fun getAll(): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getById(id: String): ConversationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ConversationEntity)

    /**
     * As in upsert, REPLACE writes the whole row on a matching id, so unreadCount and lastSyncedAt
     * take the new entity's values, not the stored ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<ConversationEntity>)

    /**
     * Each update and delete aimed at an id with no row changes nothing and raises no error.
     */
    @Query("UPDATE conversations SET unreadCount = :count WHERE id = :id")
    suspend fun updateUnreadCount(id: String, count: Int)

    @Query("UPDATE conversations SET lastMessage = :message, lastMessageSender = :sender, lastMessageAt = :timestamp WHERE id = :id")
    suspend fun updateLastMessage(id: String, message: String?, sender: String?, timestamp: Long?)

    @Query("UPDATE conversations SET lastSyncedAt = :timestamp WHERE id = :id")
    suspend fun updateLastSyncedAt(id: String, timestamp: Long)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM conversations")
    suspend fun deleteAll()
}
