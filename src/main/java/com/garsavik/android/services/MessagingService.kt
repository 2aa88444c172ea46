/*
 * Holds the app's messaging state as StateFlows: conversations, messages and reactions of the open
 * conversation, typing users, pending and declined requests, and the last error. REST calls
 * through BabbelApiClient and callbacks from one RealtimeService keep these flows up to date.
 * configure must run first: it stores the user id and name that sending and self-filtering depend
 * on. With a token it connects realtime and starts the presence heartbeat; without one it clears
 * everything. loadMessages sets currentConversationId, which decides whether an incoming event
 * updates the open chat or only the list. Sends are offline-first: a pending row is stored and
 * shown at once, then sent and swapped to the server id, while suspendForBackground,
 * resumeFromBackground and release drive the lifecycle of the shared main-thread scope.
 */
package com.garsavik.android.services

import android.content.Context
import com.garsavik.android.data.AppDatabase
import com.garsavik.android.data.ConversationRepository
import com.garsavik.android.data.MessageRepository
import com.garsavik.android.models.AppError
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.GroupMember
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageGroupPosition
import com.garsavik.android.models.MessageReaction
import com.garsavik.android.models.MessageType
import com.garsavik.android.models.RichSubtype
import com.garsavik.android.models.Sticker
import com.garsavik.android.models.SyncStatus
import com.garsavik.android.models.UserSearchResult
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Without a context the offline components stay null. Network-restore sync never runs and badge
 * updates are skipped.
 *
 * Holds conversation lists, the pending-request count and the last error as StateFlows. While
 * networkMonitor is null, the offline checks never skip a load.
 */
class MessagingService(
    private val authManager: AuthManager,
    context: Context? = null
) {
    /**
     * Every handler launched here runs on the main dispatcher, and SupervisorJob keeps one failing
     * child from cancelling its siblings. release cancels this scope, which ends the heartbeat,
     * the debounce job, typing timers and any pending reloads together.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The one realtime connection of this service. setupRealtimeCallbacks installs its callbacks,
     * configure and the background methods connect or disconnect it, and release frees it.
     */
    private val realtime = RealtimeService()

    // Application context (avoids activity leaks)
    private val appContext: Context? = context?.applicationContext

    // Network monitor for offline awareness
    private var networkMonitor: NetworkMonitor? = null

    // Offline sync components
    private var messageRepo: MessageRepository? = null
    /**
     * All four offline fields are assigned together in init, and only when a context was passed;
     * otherwise each stays null and the ?. calls that use them do nothing.
     */
    private var conversationRepo: ConversationRepository? = null
    /**
     * Kept as fields so the offline components built from one database live as long as the
     * service.
     */
    private var pushQueueManager: PushQueueManager? = null
    /**
     * Used only by syncWhenBackOnline, which pushes offline state before the lists are reloaded.
     */
    private var syncService: SyncService? = null

    // Stored user info
    private var currentUserId: String? = null
    /**
     * Both are set only by configure. Sends return false while either is null, and messages,
     * typing events and read receipts whose user id matches currentUserId are ignored.
     */
    private var currentUserName: String? = null

    // MARK: - State Flows
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    /**
     * Each update assigns a new list, so collectors see every change, and unreadCount and the app
     * badge are computed from this value.
     */
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    /**
     * Server messages of the open conversation plus any local pending ones, ordered by creation
     * time after loadMessages; the send methods append new messages to the end.
     */
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    val currentMessages: StateFlow<List<Message>> = _currentMessages.asStateFlow()

    /**
     * Keyed by messageId. loadReactions writes an entry for every id it requested, so a message
     * whose reactions were all removed ends with an empty list, not a stale one.
     */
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

    /**
     * Holds display names, not user ids. handleTypingIndicator adds a name, and it goes away when
     * that sender's message arrives, when its timer job runs, or when the open conversation is
     * cleared.
     */
    internal val _typingUsers = MutableStateFlow<List<String>>(emptyList())
    val typingUsers: StateFlow<List<String>> = _typingUsers.asStateFlow()

    /// Counts membership changes
    private val _membershipChangeCount = MutableStateFlow(0)
    /**
     * Incremented once per realtime membership event; the number itself carries no meaning beyond
     * signalling that something changed.
     */
    val membershipChangeCount: StateFlow<Int> = _membershipChangeCount.asStateFlow()

    /// Conversations awaiting user approval (pending state)
    private val _pendingConversations = MutableStateFlow<List<Conversation>>(emptyList())
    /**
     * Filled only by loadPendingConversations from the server's list of conversations in pending
     * status.
     */
    val pendingConversations: StateFlow<List<Conversation>> = _pendingConversations.asStateFlow()

    /// Count of pending conversation requests
    private val _pendingRequestsCount = MutableStateFlow(0)
    /**
     * Written from two sources: the list size in loadPendingConversations and the server count in
     * loadMessageRequestsCount. Whichever ran last wins, and logout resets it to 0.
     */
    val pendingRequestsCount: StateFlow<Int> = _pendingRequestsCount.asStateFlow()

    /// Declined conversations
    private val _declinedConversations = MutableStateFlow<List<Conversation>>(emptyList())
    /**
     * Filled only by loadDeclinedConversations.
     */
    val declinedConversations: StateFlow<List<Conversation>> = _declinedConversations.asStateFlow()

    // Current conversation tracking
    private var currentConversationId: String? = null
    /**
     * One expiry job per display name. A new typing event cancels the old job and starts a fresh
     * one, so the indicator lasts from the latest event rather than the first.
     */
    internal val typingTimerJobs = mutableMapOf<String, Job>()

    // Presence heartbeat
    private var presenceHeartbeatJob: Job? = null

    // Presence update debounce job
    private var presenceUpdateDebounceJob: Job? = null

    // Last known presence per user
    private val lastKnownPresence = mutableMapOf<String, Boolean>()

    // MARK: - Computed

    val isOffline: StateFlow<Boolean> get() = networkMonitor?.isOffline ?: MutableStateFlow(false)

    /**
     * Read from authManager on every access, never cached, so the call after a token refresh
     * already sees the new token.
     */
    internal val accessToken: String? get() = authManager.getCurrentAccessToken()

    /**
     * Private alias of accessToken; methods take one snapshot of the token with it before their
     * network call.
     */
    private fun getAccessToken(): String? = accessToken

    /**
     * Recomputed on each read, with a null unreadCount counting as 0. For example, conversations
     * with 2, null and 3 unread give 5.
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
            // Started at once so that isOffline reflects the real network state before the first
            // load runs.
            networkMonitor = NetworkMonitor(ctx).also { it.start() }
            messageRepo = MessageRepository(db.messageDao())
            conversationRepo = ConversationRepository(db.conversationDao())
            // PushQueueManager and SyncService receive the same messageRepo instance that the send
            // methods write their pending rows to.
            pushQueueManager = PushQueueManager(messageRepo!!)
            // SyncService gets both repositories, the queue manager and the raw context passed to
            // the constructor.
            syncService = SyncService(conversationRepo!!, messageRepo!!, pushQueueManager!!, ctx)

            // Monitor network for reconnect
            networkMonitor?.addListener(object : NetworkMonitor.NetworkStateListener {
                // Each time the network comes back, syncOnNetworkReachable is launched on the main
                // scope with this service.
                override fun onNetworkBecameReachable() {
                    scope.launch { syncOnNetworkReachable(this@MessagingService) }
                }
                // Losing the network needs no action here: loads and sends read
                // networkMonitor.isOffline themselves when they run.
                override fun onNetworkBecameUnreachable() {
                    // Network lost - nothing to do
                }
            })
        }
    }

    // MARK: - Badge Management

    private fun updateAppBadge() {
        // Without a context the badge is never touched; otherwise it gets the current unreadCount.
        appContext?.let { ctx ->
            PushNotificationManager.updateAppBadge(ctx, unreadCount)
        }
    }

    /// Configure realtime with token. The getToken lambda reads the current access token.
    fun configure(accessToken: String?, userId: String? = null, userName: String? = null) {
        // Logs only whether a token is present, never its value.
        Timber.d("configure: token=${if (accessToken != null) "present" else "null"}, userId=$userId")

        // Store user info
        currentUserId = userId
        currentUserName = userName

        // Realtime gets a lambda that asks authManager for the token each time, not the
        // accessToken argument, so it always uses the newest token. The argument only picks
        // between the login path and the logout path below.
        realtime.configure(getToken = { authManager.getCurrentAccessToken() })

        // Callbacks are set before connect so events arriving right after the connection opens
        // already have handlers.
        if (accessToken != null) {
            // Set up realtime callbacks
            setupRealtimeCallbacks()
            realtime.connect()
            // Start presence heartbeat
            startPresenceHeartbeat()
        } else {
            // Stop presence heartbeat and close the realtime connection when logged out
            stopPresenceHeartbeat()
            // Logout resets every per-user flow so a later login starts from empty state. Typing
            // timers are cancelled before the map is cleared so none of them runs afterwards, and
            // the badge is updated after the list is emptied, so it shows 0.
            realtime.disconnect()
            // Clear all state on logout
            _conversations.value = emptyList()
            _currentMessages.value = emptyList()
            _currentReactions.value = emptyMap()
            currentConversationId = null
            _typingUsers.value = emptyList()
            typingTimerJobs.values.forEach { it.cancel() }
            typingTimerJobs.clear()
            _pendingConversations.value = emptyList()
            _declinedConversations.value = emptyList()
            _pendingRequestsCount.value = 0
            lastKnownPresence.clear()
            // Clear app badge on logout
            updateAppBadge()
        }
    }

    // MARK: - Token Refresh

    /// Runs the operation; on an expired JWT refreshes the token once and retries,
    /// or signs out and rethrows if the refresh fails.
    private suspend fun <T> withTokenRefresh(operation: suspend () -> T): T {
        // The operation runs at most twice: once, then once more after a successful refresh. If
        // the retry fails again, that error propagates without another refresh, and exceptions of
        // any other type pass straight through.
        try {
            return operation()
        } catch (e: JwtExpiredException) {
            Timber.d("JWT expired (JwtExpiredException), attempting refresh...")
            if (authManager.tryRefreshToken()) {
                Timber.d("Token refreshed, retrying operation")
                return operation()
            }
            // signOut runs before the original exception is rethrown, so callers see the failure
            // after the session has already ended.
            Timber.e("Token refresh failed, signing out")
            authManager.signOut()
            throw e
        } catch (e: BabbelApiError) {
            // A BabbelApiError that is not a JWT expiry is rethrown unchanged; only the expired
            // case goes through the refresh path.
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

    /// Sync and reload conversations, and the open conversation's messages, when network is restored.
    internal suspend fun syncWhenBackOnline() {
        // Without a token nothing is synced or reloaded.
        val token = accessToken ?: return
        Timber.d("Network restored, syncing...")

        // Sync offline state
        syncService?.syncWhenBackOnline(token)

        // Refresh conversation list, and the open conversation, whose sent messages are no longer pending
        loadConversations()
        // reloadCurrentMessages runs the full loadMessages, which merges whatever is still pending
        // and marks the conversation read again.
        currentConversationId?.let { reloadCurrentMessages(it) }
    }

    // MARK: - Realtime Subscriptions

    private fun setupRealtimeCallbacks() {
        // Each callback passes this service to an onRealtime* function below, which filters the
        // event or resolves names before reaching a handle* method.
        realtime.onNewMessage = { message ->
            onRealtimeMessage(this, message)
        }

        realtime.onTyping = { conversationId, userId ->
            onRealtimeTyping(this, conversationId, userId)
        }

        realtime.onReadUpdate = { conversationId, userId, lastReadAt ->
            onRealtimeReadUpdate(this, conversationId, userId, lastReadAt)
        }

        // Setup membership change callback
        realtime.onMembershipChange = { conversationId, userId, otherId, action ->
            onRealtimeMembershipChange(this, conversationId, userId, otherId, action)
        }

        realtime.onReactionUpdate = { conversationId ->
            onRealtimeReactionUpdate(this, conversationId)
        }

        realtime.onPresenceUpdate = { userId, isOnline ->
            onRealtimePresenceUpdate(this, userId, isOnline)
        }

        // Setup invite callback
        realtime.onConversationInvite = { conversationId, conversationType, groupName, inviterId, inviterName ->
            onRealtimeConversationInvite(this, conversationId, conversationType, groupName, inviterId, inviterName)
        }

        // Setup acceptance callback
        realtime.onConversationAccepted = { conversationId, acceptedUserId, acceptedUserName ->
            onRealtimeConversationAccepted(this, conversationId, acceptedUserId, acceptedUserName)
        }

        // The lambda's value is whatever tryRefreshToken returns, which is handed back to the
        // realtime service.
        realtime.onNeedsTokenRefresh = {
            Timber.d("onNeedsTokenRefresh: refreshing token...")
            authManager.tryRefreshToken()
        }
    }

    /**
     * Handles a new message from realtime. Own messages are dropped because the send methods
     * already add them locally.
     */
    private fun handleIncomingMessage(message: Message) {
        if (message.senderId == currentUserId) return

        // A message for another conversation only updates the list. One for the open conversation,
        // or with a null conversationId, goes to the else branch and is added to the visible
        // messages.
        if (message.conversationId != null && message.conversationId != currentConversationId) {
            // Update conversation preview
            val convId = message.conversationId
            convId?.let { cid ->
                val list = _conversations.value.toMutableList()
                // If the conversation is not in the list, no preview is changed, but the order
                // refresh below is still launched.
                val index = list.indexOfFirst { it.conversationId == cid }
                if (index >= 0) {
                    val conv = list[index]
                    // The entry is rebuilt field by field with the new preview and unread count
                    // plus one; for example, a null count becomes 1 and 4 becomes 5.
                    list[index] = Conversation(
                        conversationId = conv.conversationId,
                        name = conv.name,
                        type = conv.type,
                        unreadCount = (conv.unreadCount ?: 0) + 1,
                        lastMessage = message.content,
                        lastMessageAt = message.createdAt,
                        lastMessageSender = message.senderName,
                        isOnline = conv.isOnline,
                        memberNames = conv.memberNames,
                        messageCount = conv.messageCount,
                        otherUserId = conv.otherUserId,
                        memberStatus = conv.memberStatus,
                        invitedBy = conv.invitedBy,
                        invitedByName = conv.invitedByName
                    )
                    _conversations.value = list
                    // The badge follows right away, since the total unread count just grew.
                    updateAppBadge()
                }
            }

            // Refresh conversation ordering
            scope.launch { refreshConversationOrder() }
        } else {
            // Add to current view
            val current = _currentMessages.value
            // Skipped when a message with the same messageId is already shown, so a repeated event
            // adds nothing.
            if (current.none { it.messageId == message.messageId }) {
                // The message is appended at the end, ahead of the full reload launched below.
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

    /**
     * Typing events from this user are ignored. The name is added once, even if the same user
     * sends many events.
     */
    private fun handleTypingIndicator(userId: String, userName: String) {
        if (userId == currentUserId) return

        if (!_typingUsers.value.contains(userName)) {
            _typingUsers.value = _typingUsers.value + userName
        }

        // Reset timer
        typingTimerJobs[userName]?.cancel()
        // The expiry job runs expireTypingIndicator for this name, and a later event for the same
        // name replaces it.
        typingTimerJobs[userName] = scope.launch {
            expireTypingIndicator(userName)
        }
    }

    /**
     * Ticks our own messages as read when another member reports a read time, and skips receipts
     * from this user.
     */
    private fun handleReadReceipts(readerId: String, conversationId: String, lastReadAt: String) {
        // Read receipts from other users mark our messages as read
        if (readerId == currentUserId) return

        // A timestamp that cannot be parsed is logged, and the method returns without changing
        // anything.
        val readTime = try { Instant.parse(lastReadAt) } catch (e: Exception) {
            Timber.w("Failed to parse read timestamp: $lastReadAt"); null
        } ?: return

        // Only own, unread messages created at or before the read time change. For example, with a
        // read time of 10:05, a message from 10:04 becomes read and one from 10:06 stays unread;
        // messages whose createdAt cannot be parsed stay unread.
        val updated = _currentMessages.value.map { msg ->
            if (msg.isMine && !msg.isRead) {
                val msgTime = try { Instant.parse(msg.createdAt) } catch (_: Exception) { null }
                if (msgTime != null && msgTime <= readTime) {
                    msg.copy(isRead = true)
                } else msg
            } else msg
        }

        // The list is compared by equality, so the flow emits only when at least one message
        // actually changed.
        if (updated != _currentMessages.value) {
            _currentMessages.value = updated
            Timber.d("Read receipts updated")
        }
    }

    /**
     * userName arrives as null from onRealtimeMembershipChange and is only logged here.
     */
    private fun handleMembershipChange(conversationId: String, userId: String, userName: String?, changeType: String) {
        Timber.d("Membership change: $changeType user $userId ($userName) in $conversationId")
        // The counter goes up before the membership reload is launched, so observers see the
        // change before the refreshed list arrives.
        _membershipChangeCount.value += 1
        scope.launch { refreshMembershipState() }
    }

    /**
     * Launches reloadMessage, which passes this message id to loadReactionsForMessage.
     */
    private fun handleMessageUpdate(messageId: String) {
        // Reload the updated message
        scope.launch { reloadMessage(messageId) }
    }

    // Cache presence state and debounce updates.
    private fun handlePresenceChange(userId: String, isOnline: Boolean) {
        // The first report for a user finds no stored value, so it always goes through, while a
        // repeat of the stored state returns at once.
        val previousState = lastKnownPresence[userId]
        if (previousState == isOnline) return // No change, skip update
        // The state is stored before the debounce job starts, so repeats that arrive during the
        // wait are already filtered.
        lastKnownPresence[userId] = isOnline

        Timber.d("Presence update: user $userId is now ${if (isOnline) "online" else "offline"}")

        // Cancel any pending debounce job and schedule a new one
        presenceUpdateDebounceJob?.cancel()
        // If the previous job is still suspended, it is cancelled, so a burst of changes ends in a
        // single applyPresenceDebounce run started by the last change.
        presenceUpdateDebounceJob = scope.launch { applyPresenceDebounce() }
    }

    // Conversation invite received - refresh invites
    private fun handleConversationInvite(conversationId: String, type: String, name: String, senderId: String?, senderName: String?) {
        // The log falls back from the sender's name to the sender's id, then to a fixed word.
        Timber.d("Received conversation invite: $conversationId type=$type from ${senderName ?: senderId ?: "unknown"}")
        // Only the invite list is refreshed; the main conversation list is left as it is.
        scope.launch { refreshInvites() }
    }

    // Invite accepted - refresh conversations and invites
    private fun handleConversationAccepted(conversationId: String, acceptedByUserId: String, acceptedByName: String?) {
        // The log shows the accepting user's name, or the user's id when no name was given.
        Timber.d("Conversation $conversationId accepted by ${acceptedByName ?: acceptedByUserId}")
        // Launches refreshAfterAcceptance, which reloads the conversations first and the pending
        // list second.
        scope.launch { refreshAfterAcceptance() }
    }

    /**
     * No token means the method returns without touching any flag or list.
     */
    suspend fun loadConversations() {
        val token = getAccessToken()
        if (token == null) {
            Timber.w("loadConversations: No access token available, skipping")
            return
        }

        Timber.d("loadConversations: Starting to load...")
        // The loading flag is set and the old error cleared before the offline check, so both
        // paths below reset the flag to false.
        _isLoadingConversations.value = true
        _error.value = null

        // If offline, serve from cache only - no network call
        if (networkMonitor?.isOffline?.value == true) {
            val cached = conversationRepo?.getAll().orEmpty()
            if (cached.isNotEmpty()) {
                _conversations.value = cached
                Timber.d("loadConversations: Loaded ${cached.size} from cache (offline)")
            }
            _isLoadingConversations.value = false
            return
        }

        try {
            // Goes straight to the API with the token taken above, without withTokenRefresh.
            val dtos = BabbelApiClient.getConversations(accessToken = token)
            val loaded = dtos.toConversations()
            Timber.d("loadConversations: Loaded ${loaded.size} conversations")
            _conversations.value = loaded
            // Cache conversations for offline reads
            conversationRepo?.upsertAll(loaded)
            // Subscribes to every listed conversation, so messages for any of them reach
            // handleIncomingMessage, not only the open one.
            realtime.subscribeToAllConversations(loaded.map { it.conversationId })
            // The request count is loaded here too, and the offline check inside it does not apply
            // on this path.
            loadMessageRequestsCount()
            updateAppBadge()
        } catch (e: Exception) {
            // Fall back to cache on network error
            val cached = conversationRepo?.getAll().orEmpty()
            // On a failed request a non-empty cache is shown without an error; only when the cache
            // is empty, or missing without a context, is MessageLoadFailed set.
            if (cached.isNotEmpty()) {
                _conversations.value = cached
                Timber.d("loadConversations: Network error, loaded from cache")
            } else {
                _error.value = AppError.MessageLoadFailed
            }
            Timber.e("loadConversations failed: ${e.message}", e)
        } finally {
            // Runs after both success and failure of the network path.
            _isLoadingConversations.value = false
        }
    }

    /** Create or get existing DM conversation with another user */
    suspend fun getOrCreateDM(userId: String): Pair<String, Boolean>? {
        // Returns the conversation id and the blocked flag, or null when there is no token or the
        // call throws, in which case ConversationNotFound is also set.
        val token = getAccessToken() ?: return null
        return try {
            val response = BabbelApiClient.getOrCreateDM(userId, token)
            // Reload conversations (only if not blocked)
            if (!response.isBlocked) {
                loadConversations()
            }
            Pair(response.conversationId, response.isBlocked)
        } catch (e: Exception) {
            _error.value = AppError.ConversationNotFound
            Timber.e("Failed to create DM: ${e.message}")
            null
        }
    }

    /** Create a new group conversation */
    suspend fun createGroup(name: String, memberIds: List<String>): String? {
        // Returns the new group id after reloading the list, or null when there is no token or
        // creation fails.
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

        // The offline check comes before the token check, so being offline returns without a
        // request even if a token exists.
        val token = getAccessToken() ?: return
        try {
            val apiConversations = BabbelApiClient.getConversations(token, status = "pending")
            val conversations = apiConversations.toConversations()
            _pendingConversations.value = conversations
            // The count is taken from the list size, overwriting any value set earlier by
            // loadMessageRequestsCount.
            _pendingRequestsCount.value = conversations.size
            Timber.d("Loaded ${conversations.size} pending conversations")
        } catch (e: Exception) {
            // Failures only log; the last pending list and count stay as they were.
            Timber.e("Failed to load pending conversations: ${e.message}")
        }
    }

    /** Load declined conversations */
    suspend fun loadDeclinedConversations() {
        // Skip if offline
        if (networkMonitor?.isOffline?.value == true) return

        // Same flow as the pending load, with the declined status and no counter.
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
            // The server count replaces the current value; on failure the old count stays.
            val count = BabbelApiClient.getMessageRequestsCount(token)
            _pendingRequestsCount.value = count
        } catch (e: Exception) {
            Timber.e("Failed to get message requests count: ${e.message}")
        }
    }

    /** Accept a conversation */
    suspend fun acceptConversation(conversationId: String): Boolean {
        // Returns false only without a token or when the accept call throws. The three reloads
        // that follow catch their own errors, so they cannot turn a successful accept into false.
        val token = getAccessToken() ?: return false
        return try {
            BabbelApiClient.acceptConversation(conversationId, token)
            // Reload all conversation lists
            loadConversations()
            loadPendingConversations()
            loadDeclinedConversations()
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte acceptera konversation")
            Timber.e("Failed to accept conversation: ${e.message}")
            false
        }
    }

    // ==================== Conversation Request Flow ====================

    /**
     * Decline a pending conversation
     */
    suspend fun declineConversation(conversationId: String): Boolean {
        val accessToken = getAccessToken() ?: return false

        return try {
            // After a decline, the pending and declined lists are reloaded, but the main
            // conversation list is not.
            BabbelApiClient.declineConversation(conversationId, accessToken)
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
            // Passes null in the user id position that leaveGroup below fills with its optional
            // userId, together with the block flag.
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
            // Returns true without reloading any list, so views must refresh themselves if they
            // show blocked state.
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
            // Like blockUser: one call, true on success, an error message and false on failure.
            BabbelApiClient.unblockUser(userId, accessToken)
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte avblockera användare")
            Timber.e("Failed to unblock user: ${e.message}")
            false
        }
    }

    /**
     * Whether I have blocked the user, as the server keeps it; false when it cannot be read
     */
    suspend fun isBlocked(userId: String): Boolean = try {
        // The call runs on the IO dispatcher, and only ids are compared. Any exception gives
        // false, so "cannot read" and "not blocked" look the same to the caller.
        withContext(Dispatchers.IO) { BabbelApiClient.getBlockedUsersCall(getAccessToken()) }.any { it.userId == userId }
    } catch (e: Exception) {
        Timber.e("Failed to load blocked users: ${e.message}")
        false
    }

    suspend fun loadMessages(conversationId: String) {
        // The id is set before the token check and the request, so realtime events for this
        // conversation are treated as open even if the load then fails.
        currentConversationId = conversationId
        _isLoadingMessages.value = true
        _error.value = null

        // Subscribe to real-time updates
        realtime.subscribeToConversation(conversationId)

        // Without a token the conversation stays set as open and subscribed, and only the loading
        // flag is reset.
        val accessToken = getAccessToken() ?: run {
            _isLoadingMessages.value = false
            return
        }

        try {
            // Fetches up to 500 messages. The lambda reads the token again on each run, so a retry
            // after a refresh uses the new token rather than the one read above.
            var messages = withTokenRefresh {
                val jwt = getAccessToken() ?: throw JwtExpiredException("No access token")
                BabbelApiClient.getMessages(conversationId, 500, jwt).toMessages()
            }

            // Append pending messages that haven't been synced yet
            val pending = messageRepo?.getPendingMessages()
                ?.filter { it.conversationId == conversationId } ?: emptyList()
            // A pending message is dropped when a server message has the same clientTempId or the
            // same non-empty messageId. For example, pending t1 and a server message carrying
            // clientTempId t1 leave only the server copy; empty ids never match.
            for (msg in pending) {
                val isDupe = messages.any { serverMsg ->
                    (msg.clientTempId != null && serverMsg.clientTempId == msg.clientTempId) ||
                        (msg.messageId.isNotEmpty() && serverMsg.messageId.isNotEmpty() && serverMsg.messageId == msg.messageId)
                }
                // Messages not yet on the server stay visible after a reload, with the server list
                // being the base.
                if (!isDupe) messages = messages + msg
            }
            // Sort by creation time
            messages = messages.sortedWith(MessageCreatedAtComparator())

            // Messages are published before reactions and mark-read, so the chat appears without
            // waiting for those calls.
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
            // Only the matching list entry is rebuilt, with an unread count of 0; if the
            // conversation is not in the list, the badge is left alone.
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
            // A cancelled load (the chat was left) passes on; any failure in the steps above,
            // including mark-read, reports as a load failure.
            if (e is CancellationException) throw e
            // A failure after messages were already published leaves them on screen with the error
            // set.
            _error.value = AppError.MessageLoadFailed
            Timber.e("Failed to load messages: ${e.message}")
        } finally {
            _isLoadingMessages.value = false
        }
    }

    // Sending: the functions that send text, rich and sticker or score-card messages, queue them
    // locally and mark them synced when the server answers.
    // ── Text messaging ────────────────────────────────────────────────

    suspend fun sendTextMessage(text: String, conversationId: String): Boolean {
        // Returns false only when the user is unknown or the text is blank. Every later path
        // returns true, because the message is stored locally by then.
        val userId   = currentUserId ?: return false
        val userName = currentUserName ?: return false
        if (text.isBlank()) return false

        val repo    = messageRepo
        val monitor = networkMonitor
        // The temporary id links the local row, markSynced and the swap in the visible list.
        val tempId  = UUID.randomUUID().toString()

        // Without a repository nothing is shown locally, yet the send below still runs; the
        // message then appears only after a reload.
        repo?.insertPending(tempId, conversationId, userId, userName, text, MessageType.TEXT, null)?.let { local ->
            _currentMessages.value = _currentMessages.value + local
        }

        // Offline, the row stays pending for the reconnect sync, and true is returned at once.
        if (monitor?.isOffline?.value == true) {
            Timber.d("Message queued (offline)")
            return true
        }

        // Without a token the message is also left pending, and the method still reports success.
        val token = getAccessToken() ?: return true
        try {
            val msgId = BabbelApiClient.sendMessage(
                conversationId = conversationId,
                content        = text,
                messageType    = "text",
                messageData    = null,
                accessToken    = token
            )
            // The stored row and the visible message both get the server id and SYNCED status, so
            // the merge in loadMessages later drops it as a duplicate.
            repo?.markSynced(tempId, msgId)
            _currentMessages.value = _currentMessages.value.map {
                if (it.clientTempId == tempId)
                    it.copy(messageId = msgId, syncStatus = SyncStatus.SYNCED)
                else it
            }
            Timber.d("Sent message $msgId")
        } catch (e: Exception) {
            // A failed send is only logged; the row stays pending for the sync that runs when the
            // network comes back.
            Timber.w("Failed to send message (will retry when online): ${e.message}")
        }
        return true
    }

    // ── Rich messages ─────────────────────────────────────────────────

    /**
     * Generic send for any rich subtype (sticker, score card, etc.).
     * Offline-first: immediately adds the locally stored pending message to the UI,
     * then sends it to the server. On success, marks it synced and swaps in the server ID.
     */
    suspend fun sendRichMessage(
        subtype: String,
        payload: JsonObject,
        fallback: String?,
        conversationId: String
    ): Boolean {
        // Same flow as sendTextMessage, except that content is empty and the message body lives in
        // messageData.
        val userId   = currentUserId ?: return false
        val userName = currentUserName ?: return false
        val repo     = messageRepo
        val monitor  = networkMonitor
        val clientId = UUID.randomUUID().toString()

        // The local row stores subtype, payload and an optional fallback as a JSON string; a null
        // fallback leaves out that key.
        repo?.insertPending(
            clientTempId = clientId,
            conversationId = conversationId,
            senderId = userId,
            senderName = userName,
            content = "",
            messageType = com.garsavik.android.models.MessageType.RICH,
            messageData = buildJsonObject {
                put("subtype", subtype)
                put("payload", payload)
                if (fallback != null) put("fallback", fallback)
            }.toString()
        )?.let { local ->
            _currentMessages.value = _currentMessages.value + local
        }

        if (monitor?.isOffline?.value == true) {
            Timber.d("Rich message queued (offline)")
            return true
        }

        val token = getAccessToken() ?: return true
        try {
            // The same object is built again as a JsonObject for the server, so the local row and
            // the request carry identical fields.
            val richPayloadJson = buildJsonObject {
                put("subtype", subtype)
                put("payload", payload)
                if (fallback != null) put("fallback", fallback)
            }
            val msgId = BabbelApiClient.sendMessage(
                conversationId = conversationId,
                content        = "",
                messageType    = "rich",
                messageData    = richPayloadJson,
                accessToken    = token
            )
            // On success the temporary id is swapped for the server id, exactly as in the text
            // path.
            repo?.markSynced(clientId, msgId)
            _currentMessages.value = _currentMessages.value.map {
                if (it.clientTempId == clientId)
                    it.copy(messageId = msgId, syncStatus = SyncStatus.SYNCED)
                else it
            }
            Timber.d("Sent rich message ($subtype) $msgId")
        } catch (e: Exception) {
            Timber.w("Failed to send rich message (will retry when online): ${e.message}")
        }
        return true
    }

    /**
     * The payload carries the sticker id and name, and the fallback text shows the name.
     */
    suspend fun sendSticker(sticker: Sticker, conversationId: String): Boolean {
        return sendRichMessage(
            subtype  = RichSubtype.STICKER.value,
            payload  = buildJsonObject {
                put("stickerId", sticker.id)
                put("name", sticker.name)
            },
            fallback = "[Sticker: ${sticker.name}]",
            conversationId = conversationId
        )
    }

    suspend fun sendScoreCard(
        score: Int,
        leftScore: Int,
        rightScore: Int,
        gameOverReason: String?,
        conversationId: String
    ): Boolean {
        // The time is taken once when the card is sent and serialised as ISO-8601 through
        // Instant.toString.
        val timestamp = Instant.now().toString()
        return sendRichMessage(
            subtype  = RichSubtype.SCORE_CARD.value,
            payload  = buildJsonObject {
                put("score", score)
                put("leftScore", leftScore)
                put("rightScore", rightScore)
                // The reason key is present only when a reason is given.
                if (gameOverReason != null) put("gameOverReason", gameOverReason)
                put("timestamp", timestamp)
            },
            fallback = "[Poäng: ${score}p]",
            conversationId = conversationId
        )
    }

    suspend fun sendLocation(latitude: Double, longitude: Double, accuracy: Double?, placeName: String?, conversationId: String): Boolean {
        // A missing place name shows a fixed word in the fallback, while the payload leaves the
        // placeName key out.
        val placeNameDisplay = placeName ?: "Okänd"
        val fallback = "[Plats: $placeNameDisplay]"
        val timestamp = Instant.now().toString()

        val payload = buildJsonObject {
            // Coordinates are wrapped as JSON numbers; accuracy and place name appear only when
            // they are not null.
            put("latitude", JsonPrimitive(latitude))
            put("longitude", JsonPrimitive(longitude))
            if (accuracy != null) put("accuracy", JsonPrimitive(accuracy))
            if (placeName != null) put("placeName", JsonPrimitive(placeName))
            put("timestamp", JsonPrimitive(timestamp))
        }

        return sendRichMessage(RichSubtype.LOCATION.value, payload, fallback, conversationId)
    }

    /**
     * The token is checked before the empty list, and an empty id list returns without a request.
     */
    suspend fun loadReactions(messageIds: List<String>) {
        val accessToken = getAccessToken() ?: return
        if (messageIds.isEmpty()) return

        try {
            val dtos = BabbelApiClient.getReactions(messageIds, accessToken)
            val reactions = dtos.toMessageReactions()

            val grouped = reactions.groupBy { it.messageId }
            val current = _currentReactions.value.toMutableMap()
            // Requested messages without reactions must not keep stale entries
            messageIds.forEach { messageId ->
                current[messageId] = mutableListOf()
            }
            grouped.forEach { (messageId, reactionList) ->
                current[messageId] = reactionList.toMutableList()
            }
            _currentReactions.value = current
        } catch (e: Exception) {
            // A cancellation is rethrown so the calling coroutine stops; other errors only log and
            // leave the map as it was.
            if (e is CancellationException) throw e
            Timber.e("Failed to load reactions: ${e.message}")
        }
    }

    suspend fun toggleReaction(messageId: String, emoji: String) {
        val accessToken = getAccessToken() ?: return

        try {
            // The server flips the reaction, then only this message's reactions are reloaded.
            BabbelApiClient.toggleReaction(messageId, emoji, accessToken)
            loadReactions(listOf(messageId))
        } catch (e: Exception) {
            Timber.e("Failed to toggle reaction: ${e.message}")
        }
    }

    // === Presence ===

    suspend fun updatePresence() {
        // Called at heartbeat start and then once per interval.
        val accessToken = getAccessToken() ?: return
        try {
            BabbelApiClient.updatePresence(accessToken)
        } catch (e: Exception) {
            Timber.e("Failed to update presence: ${e.message}")
        }
    }

    // === Group Management ===

    suspend fun searchUsers(query: String): List<UserSearchResult> {
        val accessToken = getAccessToken() ?: return emptyList()
        // The token is checked first; a blank query returns an empty list without a request.
        if (query.isBlank()) return emptyList()

        return try {
            val dtos = BabbelApiClient.searchUsers(query, accessToken)
            dtos.toUserSearchResults()
        } catch (e: Exception) {
            Timber.e("Failed to search users: ${e.message}")
            emptyList()
        }
    }

    suspend fun getGroupMembers(conversationId: String): List<GroupMember> {
        val accessToken = getAccessToken() ?: return emptyList()

        return try {
            val dtos = BabbelApiClient.getGroupMembers(conversationId, accessToken)
            dtos.toGroupMembers()
        } catch (e: Exception) {
            // A cancelled reload passes on rather than reading as a group with no members.
            if (e is CancellationException) throw e
            Timber.e("Failed to get group members: ${e.message}")
            emptyList()
        }
    }

    suspend fun addGroupMember(conversationId: String, userId: String): Boolean {
        val accessToken = getAccessToken() ?: return false

        return try {
            // No list is reloaded after adding a member.
            BabbelApiClient.addGroupMember(conversationId, userId, accessToken)
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte lägga till medlem")
            Timber.e("Failed to add group member: ${e.message}")
            false
        }
    }

    suspend fun leaveGroup(conversationId: String, userId: String? = null): Boolean {
        val accessToken = getAccessToken() ?: return false

        return try {
            // A null userId is passed on as it stands; the conversation list is then reloaded.
            BabbelApiClient.leaveGroup(conversationId, accessToken, userId)
            loadConversations()
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte lämna grupp")
            Timber.e("Failed to leave group: ${e.message}")
            false
        }
    }

    private suspend fun setOffline() {
        // Without a token nothing is sent.
        val token = getAccessToken() ?: return
        try {
            BabbelApiClient.setOffline(token)
        } catch (e: Exception) {
            Timber.e("Failed to set offline: ${e.message}")
        }
    }

    private fun startPresenceHeartbeat() {
        // Stopping first keeps a single heartbeat when configure or resume runs again.
        stopPresenceHeartbeat()
        presenceHeartbeatJob = scope.launch {
            // The first update is sent at once, then one every PRESENCE_HEARTBEAT_INTERVAL_MS,
            // that is 30 seconds.
            updatePresence()
            while (isActive) {
                delay(PRESENCE_HEARTBEAT_INTERVAL_MS)
                if (!isActive) break
                updatePresence()
            }
        }
        Timber.d("Presence heartbeat started")
    }

    private fun stopPresenceHeartbeat() {
        // When no job is running, this only clears the field and logs.
        presenceHeartbeatJob?.cancel()
        presenceHeartbeatJob = null
        Timber.d("Presence heartbeat stopped")
    }

    /**
     * Sends a typing indicator for current user for the current conversation.
     */
    fun sendTypingIndicator() {
        // Needs an open conversation and a known user; the name falls back to a fixed word.
        val convId = currentConversationId ?: run {
            Timber.w("sendTypingIndicator: missing conversationId")
            return
        }
        val userId = currentUserId ?: run {
            Timber.w("sendTypingIndicator: missing userId")
            return
        }
        val userName = currentUserName ?: "Någon"

        // Sent over realtime only; nothing is stored in local state.
        realtime.sendTypingIndicator(convId, userId, userName)
    }

    /** Clear currently loaded conversation */
    fun clearCurrentConversation() {
        // Unsubscribes before the id is cleared. Afterwards, any message with a conversation id
        // goes to the list branch of handleIncomingMessage.
        currentConversationId?.let { realtime.unsubscribeFromConversation(it) }
        currentConversationId = null
        _currentMessages.value = emptyList()
        _currentReactions.value = emptyMap()
        _typingUsers.value = emptyList()
    }

    /** Get a conversation by ID */
    fun conversation(id: String): Conversation? {
        // Returns the first match by id, or null.
        return _conversations.value.find { it.conversationId == id }
    }

    /** Get the grouping position for a message */
    fun messageGroupPosition(message: Message, index: Int): MessageGroupPosition {
        // index must be the message's position in currentMessages. For example, A at 10:00, A at
        // 10:03 and A at 10:09 give FIRST, LAST and SINGLE, because the last gap is 6 minutes.
        val messages = _currentMessages.value
        val prev = if (index > 0) messages[index - 1] else null
        val next =
            if (index < messages.size - 1) messages[index + 1] else null

        // A missing neighbour gives false through isWithinGroupingWindow, so the first and last
        // messages count only their one neighbour.
        val samePrev = prev?.senderId == message.senderId &&
                isWithinGroupingWindow(prev?.createdAt, message.createdAt)
        val sameNext = next?.senderId == message.senderId &&
                isWithinGroupingWindow(message.createdAt, next?.createdAt)

        return when {
            samePrev && sameNext -> MessageGroupPosition.MIDDLE
            samePrev -> MessageGroupPosition.LAST
            sameNext -> MessageGroupPosition.FIRST
            else -> MessageGroupPosition.SINGLE
        }
    }

    private fun isWithinGroupingWindow(date1: String?, date2: String?): Boolean {
        if (date1 == null || date2 == null) return false
        return try {
            val instant1 = Instant.parse(date1)
            val instant2 = Instant.parse(date2)
            // Whole epoch seconds are compared and fractions dropped. For example, 10:00:00.9 and
            // 10:04:59.1 are 299 s apart, under the 300 s limit; a null or unparseable time never
            // groups.
            val secondsDiff = kotlin.math.abs(instant1.epochSecond - instant2.epochSecond)
            secondsDiff < 5 * 60  // 5 minutes in seconds
        } catch (e: Exception) {
            false
        }
    }

    /** Clear error */
    fun clearError() {
        // Only clears the flow; the next load or failure sets a new value.
        _error.value = null
    }

    /** Listen for float definition changes published by the given owner. */
    fun subscribeToFloatPublish(ownerId: String, onChange: (String) -> Unit) {
        // Unsubscribes first, so only one owner's definitions are followed. The callback is set
        // before connecting and subscribing.
        realtime.unsubscribeFromFloatDefinitions()
        realtime.onFloatDefinitionsChange = onChange
        realtime.ensureConnected()
        realtime.subscribeToFloatDefinitions(ownerId)
    }

    fun unsubscribeFromFloatPublish() {
        // Unsubscribes before dropping the callback.
        realtime.unsubscribeFromFloatDefinitions()
        realtime.onFloatDefinitionsChange = null
    }

    // Live score updates

    fun subscribeToScores(onScoreUpdate: () -> Unit) {
        // Same order as the float subscription: callback, connection, subscription.
        realtime.onScoreUpdate = onScoreUpdate
        realtime.ensureConnected()
        realtime.subscribeToScores()
    }

    fun unsubscribeFromScores() {
        // Unsubscribes first, then drops the callback.
        realtime.unsubscribeFromScores()
        realtime.onScoreUpdate = null
    }

    /** Ensure the realtime connection is established. */
    fun ensureRealtimeConnected() {
        // Used by callers that need the socket without going through configure.
        realtime.ensureConnected()
    }

    /** Suspend all realtime state for app background and disconnect the socket. */
    fun suspendForBackground() {
        // Typing timers are cancelled and the names cleared, since no events arrive while
        // disconnected.
        typingTimerJobs.values.forEach { it.cancel() }
        typingTimerJobs.clear()
        _typingUsers.value = emptyList()
        stopPresenceHeartbeat()
        // setOffline is launched outside scope, on IO, so it is not cancelled when release cancels
        // scope right after this call.
        GlobalScope.launch(Dispatchers.IO) { setOffline() }
        realtime.disconnect()
        // The open conversation id and its messages are kept, so resumeFromBackground can reload
        // them.
        networkMonitor?.stop()
    }

    /** Restart network monitoring, realtime connection and presence heartbeat, and refresh conversation list and the open conversation after foregrounding. */
    fun resumeFromBackground() {
        // Nothing resumes without a token. Callbacks set by configure stay on the realtime
        // service, so only the connection needs restoring.
        if (getAccessToken() != null) {
            networkMonitor?.start()
            realtime.ensureConnected()
            startPresenceHeartbeat()
            // The list reloads first, then the open conversation through the full loadMessages.
            scope.launch { loadConversations(); currentConversationId?.let { reloadCurrentMessages(it) } }
        }
    }

    /** Suspend realtime state, cancel the scope and release the realtime service. */
    fun release() {
        // Background cleanup runs before the scope is cancelled and the realtime service released.
        // After release, launches on scope do not run their work.
        suspendForBackground()
        scope.cancel()
        realtime.release()
    }

    // MARK: - Realtime helpers

    private suspend fun refreshConversationOrder() = reloadConversations(this)
    /**
     * Goes through the full loadMessages, so it also re-subscribes, merges pending messages, marks
     * read and resets the unread count.
     */
    private suspend fun reloadCurrentMessages(conversationId: String) = loadMessages(conversationId)
    private suspend fun refreshUnreadCounts() = reloadConversationsForUnreadCounts(this)
    private suspend fun expireTypingIndicator(userName: String) = removeTypingUser(this, userName)
    private suspend fun refreshMembershipState() = reloadConversationsForMembership(this)
    private suspend fun reloadMessage(messageId: String) = loadReactionsForMessage(this, messageId)
    private suspend fun applyPresenceDebounce() = reloadConversationsDelayed(this)
    private suspend fun refreshInvites() = loadPendingConversations(this)
    /**
     * The two steps run in order: conversations reload first, then the pending list.
     */
    private suspend fun refreshAfterAcceptance() { reloadConversationsAfterAcceptance(this); loadPendingConversations() }

    // Realtime callback bodies; typing, read receipts and reaction updates only apply to the open
    // conversation.
    private fun onRealtimeMessage(service: MessagingService, message: Message) = service.handleIncomingMessage(message)

    /**
     * Typing events from other conversations are ignored.
     */
    private fun onRealtimeTyping(service: MessagingService, conversationId: String, userId: String) {
        if (conversationId != service.currentConversationId) return
        // The typing list is by display name: take it from the user's messages, else the DM name,
        // else the id.
        val userName = service._currentMessages.value.lastOrNull { it.senderId == userId }?.senderName
            ?: service.conversation(conversationId)?.takeIf { it.otherUserId == userId }?.name ?: userId
        // The display name comes from the user's last shown message; otherwise the DM's name, when
        // its otherUserId is this user; otherwise the raw user id.
        service.handleTypingIndicator(userId, userName)
    }

    private fun onRealtimeReadUpdate(service: MessagingService, conversationId: String, userId: String, lastReadAt: String) {
        // Read receipts are applied only for the open conversation.
        if (conversationId == service.currentConversationId) service.handleReadReceipts(userId, conversationId, lastReadAt)
    }

    /**
     * otherId is not passed on, and the user name is passed as null.
     */
    private fun onRealtimeMembershipChange(service: MessagingService, conversationId: String, userId: String, otherId: String?, action: String) =
        service.handleMembershipChange(conversationId, userId, null, action)

    private fun onRealtimeReactionUpdate(service: MessagingService, conversationId: String) {
        if (conversationId != service.currentConversationId) return
        // Reloads reactions for every loaded message id, because the event names only the
        // conversation.
        service.scope.launch { service.loadReactions(service._currentMessages.value.map { it.messageId }) }
    }

    private fun onRealtimePresenceUpdate(service: MessagingService, userId: String, isOnline: Boolean) = service.handlePresenceChange(userId, isOnline)

    private fun onRealtimeConversationInvite(service: MessagingService, conversationId: String, conversationType: String, groupName: String, inviterId: String?, inviterName: String?) =
        service.handleConversationInvite(conversationId, conversationType, groupName, inviterId, inviterName)

    private fun onRealtimeConversationAccepted(service: MessagingService, conversationId: String, acceptedUserId: String, acceptedUserName: String?) =
        service.handleConversationAccepted(conversationId, acceptedUserId, acceptedUserName)

    companion object {
        // Wait between presence updates of the heartbeat loop, in milliseconds.
        private const val PRESENCE_HEARTBEAT_INTERVAL_MS = 30_000L
    }
}
