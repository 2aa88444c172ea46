package com.garsavik.android.services

import com.garsavik.android.data.ConversationRepository
import com.garsavik.android.models.AppError
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.Message
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class MessagingService(
    private val realtime: RealtimeService,
    private var networkMonitor: NetworkMonitor? = null,
    private var conversationRepo: ConversationRepository? = null
) {
    /**
     * SupervisorJob keeps one failed refresh from cancelling the other launched jobs; Main keeps
     * state and map updates on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    private val _isLoadingConversations = MutableStateFlow(false)
    private val _error = MutableStateFlow<AppError?>(null)
    internal val _typingUsers = MutableStateFlow<List<String>>(emptyList())
    // Incremented on each membership change.
    private val _membershipChangeCount = MutableStateFlow(0)

    private var currentConversationId: String? = null
    private var currentUserId: String? = null

    internal val typingTimerJobs = mutableMapOf<String, Job>()

    // Last known presence state per user, used to skip redundant updates.
    private val lastKnownPresence = mutableMapOf<String, Boolean>()
    // Pending debounced presence update.
    private var presenceUpdateDebounceJob: Job? = null
    private fun handleIncomingMessage(message: Message) {
        // Our own messages are skipped, so they never count as unread or clear a typing indicator.
        if (message.senderId == currentUserId) return

        // A null conversationId falls through to the current view, as does a message for the open
        // conversation.
        if (message.conversationId != null && message.conversationId != currentConversationId) {
            // Update conversation preview
            val convId = message.conversationId
            convId?.let { cid ->
                val list = _conversations.value.toMutableList()
                val index = list.indexOfFirst { it.conversationId == cid }
                // An unknown conversation gets no preview, but the ordering refresh below still
                // runs.
                if (index >= 0) {
                    val conv = list[index]
                    // A null unread count counts as 0, so the first message sets it to 1; every
                    // other field is carried over.
                    list[index] = Conversation(
                        conversationId = conv.conversationId,
                        name = conv.name,
                        type = conv.type,
                        unreadCount = (conv.unreadCount ?: 0) + 1,
                        lastMessage = message.content,
                        lastMessageAt = message.createdAt,
                        lastSenderName = message.senderName,
                        isOnline = conv.isOnline,
                        memberNames = conv.memberNames,
                        messageCount = conv.messageCount,
                        otherUserId = conv.otherUserId,
                        memberStatus = conv.memberStatus,
                        invitedBy = conv.invitedBy,
                        invitedByName = conv.invitedByName
                    )
                    _conversations.value = list
                    updateAppBadge()
                }
            }

            // Refresh conversation ordering
            scope.launch { refreshConversationOrder() }
        } else {
            // Add to current view
            val current = _currentMessages.value
            // Dedupe by messageId so a message already in the list is not appended twice.
            if (current.none { it.messageId == message.messageId }) {
                _currentMessages.value = current + message
            }
            // Clear typing for that user
            _typingUsers.value = _typingUsers.value.filter { it != message.senderName }

            // Reload messages of the active conversation
            currentConversationId?.let { convId ->
                scope.launch { reloadCurrentMessages(convId) }
            }

            // Refresh unread counts
            scope.launch { refreshUnreadCounts() }
        }
    }

    private fun handleTypingIndicator(userId: String, userName: String) {
        if (userId == currentUserId) return

        // Typing users are tracked by display name, so two users sharing a name show as one.
        if (!_typingUsers.value.contains(userName)) {
            _typingUsers.value = _typingUsers.value + userName
        }

        // Reset timer
        typingTimerJobs[userName]?.cancel()
        // The old timer is cancelled first, so the indicator expires only after the latest typing
        // event.
        typingTimerJobs[userName] = scope.launch {
            expireTypingIndicator(userName)
        }
    }

    private fun handleReadReceipts(readerId: String, conversationId: String, lastReadAt: String) {
        // Read receipts from other users mark our messages as read
        if (readerId == currentUserId) return

        // An unparseable timestamp drops the whole receipt; nothing is marked read.
        val readTime = try { Instant.parse(lastReadAt) } catch (e: Exception) {
            Timber.w("Failed to parse read timestamp: $lastReadAt"); null
        } ?: return

        val updated = _currentMessages.value.map { msg ->
            if (msg.isMine && !msg.isRead) {
                val msgTime = try { Instant.parse(msg.createdAt) } catch (_: Exception) { null }
                // The comparison is inclusive, so a message sent at exactly the read time counts
                // as read; one with an unparseable createdAt stays unread.
                if (msgTime != null && msgTime <= readTime) {
                    msg.copy(isRead = true)
                } else msg
            } else msg
        }

        // Assigns and logs only when at least one message changed.
        if (updated != _currentMessages.value) {
            _currentMessages.value = updated
            Timber.d("Read receipts updated")
        }
    }

    private fun handleMembershipChange(conversationId: String, userId: String, userName: String?, changeType: String) {
        Timber.d("Membership change: $changeType user $userId ($userName) in $conversationId")
        _membershipChangeCount.value += 1
        scope.launch { refreshMembershipState() }
    }

    private fun handleMessageUpdate(messageId: String) {
        // Reload the updated message
        scope.launch { reloadMessage(messageId) }
    }

    // Cache presence state and debounce updates.
    private fun handlePresenceChange(userId: String, isOnline: Boolean) {
        val previousState = lastKnownPresence[userId]
        // A user's first report has no stored state, so it is always applied.
        if (previousState == isOnline) return // No change, skip update
        lastKnownPresence[userId] = isOnline

        Timber.d("Presence update: user $userId is now ${if (isOnline) "online" else "offline"}")

        // Cancel any pending debounce job and schedule a new one
        presenceUpdateDebounceJob?.cancel()
        // Only the latest scheduled run survives; each change cancels the pending one.
        presenceUpdateDebounceJob = scope.launch { applyPresenceDebounce() }
    }

    // Conversation invite received - refresh invites
    private fun handleConversationInvite(conversationId: String, type: String, name: String, senderId: String?, senderName: String?) {
        Timber.d("Received conversation invite: $conversationId type=$type from ${senderName ?: senderId ?: "unknown"}")
        scope.launch { refreshInvites() }
    }

    // Invite accepted - refresh conversations and invites
    private fun handleConversationAccepted(conversationId: String, acceptedByUserId: String, acceptedByName: String?) {
        Timber.d("Conversation $conversationId accepted by ${acceptedByName ?: acceptedByUserId}")
        scope.launch { refreshAfterAcceptance() }
    }

    suspend fun loadConversations() {
        // Without a token, neither the loading flag nor the error is touched.
        val token = getAccessToken()
        if (token == null) {
            Timber.w("loadConversations: No access token available, skipping")
            return
        }

        Timber.d("loadConversations: Starting to load...")
        _isLoadingConversations.value = true
        _error.value = null

        // If offline, serve from cache only - no network call
        if (networkMonitor?.isOffline?.value == true) {
            // Offline with an empty cache keeps the current list and sets no error.
            val cached = conversationRepo?.getAll().orEmpty()
            if (cached.isNotEmpty()) {
                _conversations.value = cached
                Timber.d("loadConversations: Loaded ${cached.size} from cache (offline)")
            }
            _isLoadingConversations.value = false
            return
        }

        try {
            val dtos = BabbelApiClient.getConversations(accessToken = token)
            val loaded = dtos.toConversations()
            Timber.d("loadConversations: Loaded ${loaded.size} conversations")
            _conversations.value = loaded
            // Cache conversations for offline reads
            conversationRepo?.upsertAll(loaded)
            realtime.subscribeToAllConversations(loaded.map { it.conversationId })
            loadMessageRequestsCount()
            updateAppBadge()
        } catch (e: Exception) {
            // Fall back to cache on network error
            val cached = conversationRepo?.getAll().orEmpty()
            // The error is set only when the cache has nothing to show; subscriptions and the
            // badge are not refreshed on failure.
            if (cached.isNotEmpty()) {
                _conversations.value = cached
                Timber.d("loadConversations: Network error, loaded from cache")
            } else {
                _error.value = AppError.MessageLoadFailed
            }
            Timber.e("loadConversations failed: ${e.message}", e)
        } finally {
            _isLoadingConversations.value = false
        }
    }

}
