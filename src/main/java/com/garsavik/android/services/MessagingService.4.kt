package com.garsavik.android.services

import com.garsavik.android.models.AppError
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class MessagingService {

    // State flows
    private val _error = MutableStateFlow<AppError?>(null)

    // ==================== Conversation Request Flow ====================

    /**
     * Decline a pending conversation
     */
    suspend fun declineConversation(conversationId: String): Boolean {
        // Without an access token this returns false at once and leaves _error untouched, so
        // callers get a failure with no message.
        val accessToken = getAccessToken() ?: return false

        return try {
            BabbelApiClient.declineConversation(conversationId, accessToken)
            // Both the pending and declined lists are reloaded after the decline. An exception
            // from either reload also lands in the catch and returns false, even though the
            // decline call had already completed.
            loadPendingConversations()
            loadDeclinedConversations()
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte avvisa konversation")
            Timber.e("Failed to decline conversation: ${e.message}")
            false
        }
    }

    // ==================== Leave Conversation ====================

    /**
     * Leave a conversation (for groups)
     */
    suspend fun leaveConversation(conversationId: String, block: Boolean = false): Boolean {
        val accessToken = getAccessToken() ?: return false

        return try {
            // block is passed straight through. Afterwards only the main conversation list is
            // reloaded.
            BabbelApiClient.leaveGroup(conversationId, accessToken, null, block)
            loadConversations()
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte lämna konversation")
            Timber.e("Failed to leave conversation: ${e.message}")
            false
        }
    }

    // ==================== Block/Unblock User ====================

    /**
     * Block a user
     */
    suspend fun blockUser(userId: String): Boolean {
        val accessToken = getAccessToken() ?: return false

        return try {
            // No list is reloaded here, so the returned Boolean is the only signal of the outcome.
            BabbelApiClient.blockUser(userId, accessToken)
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte blockera användare")
            Timber.e("Failed to block user: ${e.message}")
            false
        }
    }

    /**
     * Unblock a user
     */
    suspend fun unblockUser(userId: String): Boolean {
        val accessToken = getAccessToken() ?: return false

        return try {
            BabbelApiClient.unblockUser(userId, accessToken)
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte avblockera användare")
            Timber.e("Failed to unblock user: ${e.message}")
            false
        }
    }
}
