/*
 * Declares the Room queries over the messages table, including those that follow a locally sent
 * message through syncing. A message stored before the server answers carries a clientTempId and
 * syncStatus 'pending', and getPendingMessages finds those rows. markSynced later gives such a row
 * its server id and marks it 'synced'. Conversation reads return oldest first, except the limited
 * query.
 */
package com.garsavik.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt ASC")
    fun getByConversationFlow(conversationId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt ASC")
    suspend fun getByConversation(conversationId: String): List<MessageEntity>

    /**
     * Returns the newest rows first, so a limit of 20 yields the 20 latest messages in reverse
     * time order. Reversing the list gives oldest-first order.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getByConversationWithLimit(conversationId: String, limit: Int): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE syncStatus = :status ORDER BY createdAt ASC")
    suspend fun getBySyncStatus(status: String): List<MessageEntity>

    /**
     * Unlike getBySyncStatus with "pending", this skips pending rows that have no clientTempId,
     * since markSynced and updateSyncStatus can only find rows by that id.
     */
    @Query("SELECT * FROM messages WHERE syncStatus = 'pending' AND clientTempId IS NOT NULL ORDER BY createdAt ASC")
    suspend fun getPendingMessages(): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE clientTempId = :clientTempId")
    suspend fun getByClientTempId(clientTempId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun getById(id: String): MessageEntity?

    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :conversationId")
    suspend fun countByConversation(conversationId: String): Int

    /**
     * REPLACE deletes the row that conflicts on a unique key and inserts the new one, so an
     * existing message is overwritten in full rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<MessageEntity>)

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun deleteByConversation(conversationId: String)

    @Query("DELETE FROM messages WHERE clientTempId = :clientTempId")
    suspend fun deleteByClientTempId(clientTempId: String)

    /**
     * status must use the same lowercase spelling as the literal 'pending' and 'synced' values in
     * these queries and in MessageRepository.
     */
    @Query("UPDATE messages SET syncStatus = :status WHERE clientTempId = :clientTempId")
    suspend fun updateSyncStatus(clientTempId: String, status: String)

    /**
     * Matches on clientTempId because this statement rewrites the row's id. The temp id is kept,
     * so later lookups by it still find the row.
     */
    @Query("UPDATE messages SET id = :serverId, syncStatus = 'synced' WHERE clientTempId = :clientTempId")
    suspend fun markSynced(clientTempId: String, serverId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAll()
}
