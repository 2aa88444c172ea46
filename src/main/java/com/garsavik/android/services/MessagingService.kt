package com.garsavik.android.services

import android.content.Context
import com.garsavik.android.data.AppDatabase
import com.garsavik.android.data.ConversationRepository
import com.garsavik.android.data.MessageRepository
import com.garsavik.android.models.AppError
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageReaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Without a context the offline components stay null. Network-restore sync never runs and badge
 * updates are skipped.
 */
class MessagingService(
    private val authManager: AuthManager,
    context: Context? = null
) {
    /**
     * SupervisorJob keeps one failed child, such as a reconnect sync, from cancelling the scope
     * and its other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val realtime = RealtimeService()

    // Application context (avoids activity leaks)
    private val appContext: Context? = context?.applicationContext

    // Network monitor for offline awareness
    private var networkMonitor: NetworkMonitor? = null

    // Offline sync components
    private var messageRepo: MessageRepository? = null
    private var conversationRepo: ConversationRepository? = null
    private var pushQueueManager: PushQueueManager? = null
    private var syncService: SyncService? = null

    // Stored user info
    private var currentUserId: String? = null
    private var currentUserName: String? = null

    // MARK: - State Flows
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    val currentMessages: StateFlow<List<Message>> = _currentMessages.asStateFlow()

    private val _currentReactions = MutableStateFlow<Map<String, List<MessageReaction>>>(emptyMap())
    val currentReactions: StateFlow<Map<String, List<MessageReaction>>> = _currentReactions.asStateFlow()

    private val _isLoadingConversations = MutableStateFlow(false)
    val isLoadingConversations: StateFlow<Boolean> = _isLoadingConversations.asStateFlow()

    private val _isLoadingMessages = MutableStateFlow(false)
    val isLoadingMessages: StateFlow<Boolean> = _isLoadingMessages.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _error = MutableStateFlow<AppError?>(null)
    val error: StateFlow<AppError?> = _error.asStateFlow()

    private val _typingUsers = MutableStateFlow<List<String>>(emptyList())
    val typingUsers: StateFlow<List<String>> = _typingUsers.asStateFlow()

    /// Counts membership changes
    private val _membershipChangeCount = MutableStateFlow(0)
    val membershipChangeCount: StateFlow<Int> = _membershipChangeCount.asStateFlow()

    /// Conversations awaiting user approval (pending state)
    private val _pendingConversations = MutableStateFlow<List<Conversation>>(emptyList())
    val pendingConversations: StateFlow<List<Conversation>> = _pendingConversations.asStateFlow()

    /// Count of pending conversation requests
    private val _pendingRequestsCount = MutableStateFlow(0)
    val pendingRequestsCount: StateFlow<Int> = _pendingRequestsCount.asStateFlow()

    /// Declined conversations
    private val _declinedConversations = MutableStateFlow<List<Conversation>>(emptyList())
    val declinedConversations: StateFlow<List<Conversation>> = _declinedConversations.asStateFlow()

    // Current conversation tracking
    private var currentConversationId: String? = null
    private val typingTimerJobs = mutableMapOf<String, Job>()

    // Presence heartbeat
    private var presenceHeartbeatJob: Job? = null

    // Presence update debounce job
    private var presenceUpdateDebounceJob: Job? = null

    // Last known presence per user
    private val lastKnownPresence = mutableMapOf<String, Boolean>()

    // MARK: - Computed

    val isOffline: StateFlow<Boolean> get() = networkMonitor?.isOffline ?: MutableStateFlow(false)

    private val accessToken: String? get() = authManager.getCurrentAccessToken()

    /**
     * A null count adds 0. For example, counts of 3, null and 2 give 5.
     */
    val unreadCount: Int
        get() = _conversations.value.sumOf { it.unreadCount ?: 0 }

    /// Get current user ID
    val myUserId: String? get() = currentUserId

    // MARK: - Setup

    init {
        // Initialize offline support if context is available
        context?.let { ctx ->
            val db = AppDatabase.getInstance(ctx)
            networkMonitor = NetworkMonitor(ctx).also { it.start() }
            messageRepo = MessageRepository(db.messageDao())
            conversationRepo = ConversationRepository(db.conversationDao())
            // The !! cannot fail here because the repositories are assigned just above in this
            // block. The order matters: the queue needs messageRepo, and the sync service needs
            // all three.
            pushQueueManager = PushQueueManager(messageRepo!!)
            syncService = SyncService(conversationRepo!!, messageRepo!!, pushQueueManager!!, ctx)

            // Monitor network for reconnect
            networkMonitor?.addListener(object : NetworkMonitor.NetworkStateListener {
                override fun onNetworkBecameReachable() {
                    scope.launch { syncWhenBackOnline() }
                }
                override fun onNetworkBecameUnreachable() {
                    // Network lost - nothing to do
                }
            })
        }
    }

    // MARK: - Badge Management

    private fun updateAppBadge() {
        appContext?.let { ctx ->
            PushNotificationManager.updateAppBadge(ctx, unreadCount)
        }
    }

    /// Configure realtime with token. The getToken lambda reads the current access token.
    fun configure(accessToken: String?, userId: String? = null, userName: String? = null) {
        // Logs only whether a token exists, never its value.
        Timber.d("configure: token=${if (accessToken != null) "present" else "null"}, userId=$userId")

        // Store user info
        currentUserId = userId
        currentUserName = userName

        // The lambda reads the token on every call, so realtime picks up refreshed tokens rather
        // than the accessToken argument.
        realtime.configure(getToken = { authManager.getCurrentAccessToken() })

        // A null token is treated as logout. The heartbeat stops and the per-user state is reset.
        if (accessToken != null) {
            // Set up realtime callbacks
            setupRealtimeCallbacks()
            // Callbacks are installed before connecting so no early event arrives without a
            // handler.
            realtime.connect()
            // Start presence heartbeat
            startPresenceHeartbeat()
        } else {
            // Stop presence heartbeat when logged out
            stopPresenceHeartbeat()
            // Clear all state on logout
            _conversations.value = emptyList()
            _currentMessages.value = emptyList()
            _currentReactions.value = emptyMap()
            currentConversationId = null
            // Conversations are emptied before the badge update, so unreadCount is 0 and the badge
            // is cleared.
            _typingUsers.value = emptyList()
            // Clear app badge on logout
            updateAppBadge()
        }
    }

    // MARK: - Token Refresh

    /// Runs the operation; on an expired JWT refreshes the token once and retries,
    /// or signs out and rethrows if the refresh fails.
    private suspend fun <T> withTokenRefresh(operation: suspend () -> T): T {
        // Retries at most once. A second expiry after a successful refresh goes to the caller with
        // no further refresh, so the operation must be safe to run twice.
        try {
            return operation()
        } catch (e: JwtExpiredException) {
            Timber.d("JWT expired (JwtExpiredException), attempting refresh...")
            if (authManager.tryRefreshToken()) {
                Timber.d("Token refreshed, retrying operation")
                return operation()
            }
            Timber.e("Token refresh failed, signing out")
            // Signs out before rethrowing, so the caller still gets the original expiry error.
            authManager.signOut()
            throw e
        } catch (e: BabbelApiError) {
            // Any other API error is rethrown unchanged, without a refresh or sign-out.
            if (!e.isJwtExpired) throw e
            Timber.d("JWT expired (BabbelApiError), attempting refresh...")
            if (authManager.tryRefreshToken()) {
                Timber.d("Token refreshed, retrying operation")
                return operation()
            }
            Timber.e("Token refresh failed, signing out")
            authManager.signOut()
            throw e
        }
    }

    // MARK: - Offline Sync

    /// Sync and reload conversations when network is restored.
    private suspend fun syncWhenBackOnline() {
        // With no token, the sync and the reload are both skipped.
        val token = accessToken ?: return
        Timber.d("Network restored, syncing...")

        // Sync offline state
        syncService?.syncWhenBackOnline(token)

        // Refresh conversation list
        loadConversations()
    }

    // MARK: - Realtime Subscriptions

    private fun setupRealtimeCallbacks() {
        realtime.onNewMessage = { message ->
            setupRealtimeCallbacksLambda10(this, message)
        }

        realtime.onTyping = { conversationId, userId ->
            setupRealtimeCallbacksLambda11(this, conversationId, userId)
        }

        realtime.onReadUpdate = { conversationId, userId, lastReadAt ->
            setupRealtimeCallbacksLambda13(this, conversationId, userId, lastReadAt)
        }

        // Setup membership change callback
        realtime.onMembershipChange = { conversationId, userId, oderId, action ->
            setupRealtimeCallbacksLambda14(this, conversationId, userId, oderId, action)
        }

        realtime.onReactionUpdate = { conversationId ->
            setupRealtimeCallbacksLambda15(this, conversationId)
        }

        realtime.onPresenceUpdate = { userId, isOnline ->
            setupRealtimeCallbacksLambda16(this, userId, isOnline)
        }

        // Setup invite callback
        realtime.onConversationInvite = { conversationId, conversationType, groupName, inviterId, inviterName ->
            setupRealtimeCallbacksLambda17(this, conversationId, conversationType, groupName, inviterId, inviterName)
        }

        // Setup acceptance callback
        realtime.onConversationAccepted = { conversationId, acceptedUserId, acceptedUserName ->
            setupRealtimeCallbacksLambda18(this, conversationId, acceptedUserId, acceptedUserName)
        }

        realtime.onNeedsTokenRefresh = {
            Timber.d("onNeedsTokenRefresh: refreshing token...")
            authManager.tryRefreshToken()
        }
    }

}
