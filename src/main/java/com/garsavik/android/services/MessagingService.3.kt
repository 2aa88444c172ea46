package com.garsavik.android.services

import com.garsavik.android.models.AppError
import com.garsavik.android.models.Conversation
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

/**
 * Holds conversation lists, the pending-request count and the last error as StateFlows. While
 * networkMonitor is null, the offline checks never skip a load.
 */
class MessagingService {
    private var networkMonitor: NetworkMonitor? = null
    private val _pendingConversations = MutableStateFlow<List<Conversation>>(emptyList())
    private val _declinedConversations = MutableStateFlow<List<Conversation>>(emptyList())
    private val _pendingRequestsCount = MutableStateFlow(0)
    private val _error = MutableStateFlow<AppError?>(null)

    /** Create or get existing DM conversation with another user */
    suspend fun getOrCreateDM(userId: String): Pair<String, Boolean>? {
        // A missing token returns null without setting _error.
        val token = getAccessToken() ?: return null
        return try {
            val response = BabbelApiClient.getOrCreateDM(userId, token)
            // Reload conversations (only if not blocked)
            if (!response.isBlocked) {
                loadConversations()
            }
            Pair(response.conversationId, response.isBlocked)
        } catch (e: Exception) {
            // Any exception in the try block ends here, including one thrown by loadConversations
            // after the DM already exists, so the caller gets null.
            _error.value = AppError.ConversationNotFound
            Timber.e("Failed to create DM: ${e.message}")
            null
        }
    }

    /** Create a new group conversation */
    suspend fun createGroup(name: String, memberIds: List<String>): String? {
        val token = getAccessToken() ?: return null
        return try {
            val conversationId = BabbelApiClient.createGroup(name, memberIds, token)
            loadConversations()
            conversationId
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte skapa grupp")
            Timber.e("Failed to create group: ${e.message}")
            null
        }
    }

    // ============================================
    // MESSAGE REQUESTS
    // ============================================

    /** Load pending conversations */
    suspend fun loadPendingConversations() {
        // Skip if offline
        if (networkMonitor?.isOffline?.value == true) return

        val token = getAccessToken() ?: return
        try {
            val apiConversations = BabbelApiClient.getConversations(token, status = "pending")
            val conversations = apiConversations.toConversations()
            _pendingConversations.value = conversations
            // loadMessageRequestsCount also writes this count, so whichever of the two runs last
            // decides the value.
            _pendingRequestsCount.value = conversations.size
            Timber.d("Loaded ${conversations.size} pending conversations")
        } catch (e: Exception) {
            // On failure the previous list and count stay as they were, and _error is not set.
            Timber.e("Failed to load pending conversations: ${e.message}")
        }
    }

    /** Load declined conversations */
    suspend fun loadDeclinedConversations() {
        // Skip if offline
        if (networkMonitor?.isOffline?.value == true) return

        val token = getAccessToken() ?: return
        try {
            val apiConversations = BabbelApiClient.getConversations(token, status = "declined")
            val conversations = apiConversations.toConversations()
            _declinedConversations.value = conversations
            Timber.d("Loaded ${conversations.size} declined conversations")
        } catch (e: Exception) {
            Timber.e("Failed to load declined conversations: ${e.message}")
        }
    }

    /** Load count of pending message requests */
    suspend fun loadMessageRequestsCount() {
        // Skip if offline
        if (networkMonitor?.isOffline?.value == true) return

        val token = getAccessToken() ?: return
        try {
            val count = BabbelApiClient.getMessageRequestsCount(token)
            _pendingRequestsCount.value = count
        } catch (e: Exception) {
            Timber.e("Failed to get message requests count: ${e.message}")
        }
    }

    /** Accept a conversation */
    suspend fun acceptConversation(conversationId: String): Boolean {
        val token = getAccessToken() ?: return false
        return try {
            // The accept runs first so the reloads below fetch lists with the new status.
            BabbelApiClient.acceptConversation(conversationId, token)
            // Reload all conversation lists
            loadConversations()
            // These two loads catch their own errors and return early when offline, so they never
            // turn a successful accept into false.
            loadPendingConversations()
            loadDeclinedConversations()
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte acceptera konversation")
            Timber.e("Failed to accept conversation: ${e.message}")
            false
        }
    }

}
