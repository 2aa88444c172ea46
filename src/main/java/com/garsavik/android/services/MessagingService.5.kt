package com.garsavik.android.services

import com.garsavik.android.data.MessageRepository
import com.garsavik.android.models.AppError
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.Message
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class MessagingService(
    private val realtime: RealtimeService,
) {
    private var currentConversationId: String? = null

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    private val _isLoadingMessages = MutableStateFlow(false)
    private val _error = MutableStateFlow<AppError?>(null)

    private var messageRepo: MessageRepository? = null

    suspend fun loadMessages(conversationId: String) {
        currentConversationId = conversationId
        _isLoadingMessages.value = true
        _error.value = null

        // Subscribe to real-time updates
        realtime.subscribeToConversation(conversationId)

        // With no token this returns before the try, so the finally never runs; loading is cleared
        // here, no error is set, and the real-time subscription above stays active.
        val accessToken = getAccessToken() ?: run {
            _isLoadingMessages.value = false
            return
        }

        try {
            var messages = withTokenRefresh {
                val jwt = getAccessToken() ?: throw JwtExpiredException("No access token")
                toMessages(
                    BabbelApiClient.getMessages(conversationId, 500, jwt)
                )
            }

            // Append pending messages that haven't been synced yet
            val pending = messageRepo?.getPendingMessages()
                ?.filter { it.conversationId == conversationId } ?: emptyList()
            for (msg in pending) {
                // A pending message counts as already on the server if its clientTempId or its
                // non-empty messageId matches; empty ids never match each other.
                val isDupe = messages.any { serverMsg ->
                    (msg.clientTempId != null && serverMsg.clientTempId == msg.clientTempId) ||
                        (msg.messageId.isNotEmpty() && serverMsg.messageId.isNotEmpty() && serverMsg.messageId == msg.messageId)
                }
                if (!isDupe) messages = messages + msg
            }
            // Sort by message id
            messages = messages.sortedBy { it.messageId }

            // Messages are published before reactions and mark-read, so a failure in either still
            // leaves them shown but sets MessageLoadFailed.
            _currentMessages.value = messages

            // Load reactions for all messages
            loadReactions(messages.map { it.messageId })

            // Mark as read
            withTokenRefresh {
                val jwt = getAccessToken() ?: throw JwtExpiredException("No access token")
                BabbelApiClient.markMessagesRead(conversationId, jwt)
            }

            // Update unread count — reconstruct Conversation with new unreadCount
            val convos = _conversations.value.toMutableList()
            // The unread reset and badge update only happen when this conversation is already in
            // the list.
            val idx = convos.indexOfFirst { it.conversationId == conversationId }
            if (idx >= 0) {
                val old = convos[idx]
                convos[idx] = Conversation(old.conversationId, old.name, old.type,
                    unreadCount = 0, lastMessage = old.lastMessage, lastMessageAt = old.lastMessageAt,
                    lastMessageSender = old.lastMessageSender, isOnline = old.isOnline,
                    memberNames = old.memberNames, messageCount = old.messageCount,
                    otherUserId = old.otherUserId, memberStatus = old.memberStatus,
                    invitedBy = old.invitedBy, invitedByName = old.invitedByName)
                _conversations.value = convos
                updateAppBadge()
            }
        } catch (e: Exception) {
            // Any failure in the steps above, including mark-read, reports as a load failure.
            _error.value = AppError.MessageLoadFailed
            Timber.e("Failed to load messages: ${e.message}")
        } finally {
            _isLoadingMessages.value = false
        }
    }
}
