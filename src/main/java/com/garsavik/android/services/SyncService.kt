/*
 * Keeps the local conversation and message repositories in step with a remote API and offers
 * cache-first loaders for offline use. A pull first drains the push queue, then fetches
 * conversations, upserts them and pulls messages for at most the first 20 of them. Both sync times
 * persist in private SharedPreferences, so they survive restarts. Fetch failures are logged and
 * swallowed rather than thrown to callers.
 */
package com.garsavik.android.services

import android.content.Context
import android.content.SharedPreferences
import com.garsavik.android.data.ConversationRepository
import com.garsavik.android.data.MessageRepository
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.Message
import timber.log.Timber

class SyncService(
    private val conversationRepo: ConversationRepository,
    private val messageRepo: MessageRepository,
    private val pushQueueManager: PushQueueManager,
    context: Context
) {
    /**
     * A stored time of 0 means that sync has never finished on this device.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("SyncService", Context.MODE_PRIVATE)

    var lastFullSyncAt: Long
        get() = prefs.getLong(KEY_LAST_FULL_SYNC_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_FULL_SYNC_AT, value).apply()

    var lastPullAt: Long
        get() = prefs.getLong(KEY_LAST_PULL_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_PULL_AT, value).apply()

    /**
     * lastPullAt is set even when the conversation fetch failed, because pullConversations catches
     * its own exceptions.
     */
    suspend fun pullSync(accessToken: String) {
        Timber.d("Starting pull sync...")
        // 1. Push pending changes first
        pushQueueManager.processQueue(accessToken)

        // 2. Pull conversations
        pullConversations(accessToken)

        // 3. Update sync time
        lastPullAt = System.currentTimeMillis()
        Timber.d("Pull sync completed")
    }

    private suspend fun pullConversations(accessToken: String) {
        try {
            val convs = BabbelApiClient.getConversations(accessToken = accessToken)
            val conversations = convs.toConversations()
            conversationRepo.upsertAll(conversations)
            Timber.d("Synced ${conversations.size} conversations")

            // Pull messages for the first 20 conversations
            for (conv in conversations.take(20)) {
                pullMessagesForConversation(conv.conversationId, accessToken)
            }

            // A failure in one conversation's message pull is caught inside that call, so it does
            // not stop this timestamp from being written.
            lastFullSyncAt = System.currentTimeMillis()
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull conversations")
        }
    }

    suspend fun pullMessagesForConversation(conversationId: String, accessToken: String) {
        try {
            // Only 100 messages are requested per conversation.
            val dtos = BabbelApiClient.getMessages(conversationId, 100, accessToken)
            val messages = dtos.toMessages()
            messageRepo.upsertAll(messages, conversationId)
            Timber.d("Synced ${messages.size} messages for conversation $conversationId")
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull messages for $conversationId")
        }
    }

    // -- Offline mode helpers --

    suspend fun loadConversationsFromLocalOrRemote(accessToken: String?): List<Conversation> {
        val local = conversationRepo.getAll()
        if (local.isNotEmpty()) {
            // Local data present: refresh from server, then return the cached list
            accessToken?.let { pullSync(it) }
            return local
        }

        // No local data — must fetch from server
        if (accessToken == null) return emptyList()
        pullSync(accessToken)
        return conversationRepo.getAll()
    }

    suspend fun loadMessagesFromLocalOrRemote(
        conversationId: String,
        accessToken: String?
    ): List<Message> {
        val local = messageRepo.getByConversation(conversationId)
        if (local.isNotEmpty()) {
            // As with conversations, the cached list is returned, not the freshly pulled one.
            accessToken?.let { pullMessagesForConversation(conversationId, it) }
            return local
        }

        if (accessToken == null) return emptyList()
        pullMessagesForConversation(conversationId, accessToken)
        return messageRepo.getByConversation(conversationId)
    }

    suspend fun syncWhenBackOnline(accessToken: String) {
        Timber.d("Network restored, syncing...")
        // This runs the full pull, including the push of queued changes.
        pullSync(accessToken)
    }

    companion object {
        private const val KEY_LAST_FULL_SYNC_AT = "lastFullSyncAt"
        private const val KEY_LAST_PULL_AT = "lastPullAt"
    }
}
