package com.garsavik.android.services

import android.content.Context
import com.garsavik.android.models.AppError
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageGroupPosition
import com.garsavik.android.models.MessageReaction
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class MessagingService(context: Context) {
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    private val _currentReactions = MutableStateFlow<Map<String, List<MessageReaction>>>(emptyMap())
    private val _error = MutableStateFlow<AppError?>(null)

    private val realtime = RealtimeService(context)
    private var networkMonitor: NetworkMonitor? = null

    // Current user info
    private var currentUserId: String? = null
    private var currentUserName: String? = null

    // Current conversation tracking
    private var currentConversationId: String? = null
    private val typingTimerJobs = mutableMapOf<String, Job>()

    private val _typingUsers = MutableStateFlow<List<String>>(emptyList())
    private var presenceHeartbeatJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private suspend fun setOffline() {
        // Without an access token, no offline request is sent.
        val token = getAccessToken() ?: return
        try {
            BabbelApiClient.setOffline(token)
        } catch (e: Exception) {
            Timber.e("Failed to set offline: ${e.message}")
        }
    }

    private fun startPresenceHeartbeat() {
        // Cancels any running heartbeat so a repeated start never leaves two loops updating
        // presence.
        stopPresenceHeartbeat()
        presenceHeartbeatJob = scope.launch {
            // Presence is updated once immediately, then every PRESENCE_HEARTBEAT_INTERVAL_MS.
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
        presenceHeartbeatJob?.cancel()
        presenceHeartbeatJob = null
        Timber.d("Presence heartbeat stopped")
    }

    /**
     * Sends a typing indicator for current user for the current conversation.
     */
    fun sendTypingIndicator() {
        val convId = currentConversationId ?: run {
            Timber.w("sendTypingIndicator: missing conversationId")
            return
        }
        val userId = currentUserId ?: run {
            Timber.w("sendTypingIndicator: missing userId")
            return
        }
        // Falls back to a fixed display name when no user name is known.
        val userName = currentUserName ?: "Någon"

        realtime.sendTypingIndicator(convId, userId, userName)
    }

    /** Clear currently loaded conversation */
    fun clearCurrentConversation() {
        // Unsubscribes before the id is cleared, since the id is needed to unsubscribe.
        currentConversationId?.let { realtime.unsubscribeFromConversation(it) }
        currentConversationId = null
        _currentMessages.value = emptyList()
        _currentReactions.value = emptyMap()
        _typingUsers.value = emptyList()
    }

    /** Get a conversation by ID */
    fun conversation(id: String): Conversation? {
        return _conversations.value.find { it.conversationId == id }
    }

    /** Get the grouping position for a message */
    fun messageGroupPosition(message: Message, index: Int): MessageGroupPosition {
        // index must be the message's position in the current list; an index past the end throws.
        val messages = _currentMessages.value
        val prev = if (index > 0) messages[index - 1] else null
        val next =
            if (index < messages.size - 1) messages[index + 1] else null

        // A missing neighbour never groups, even if both sender ids are null, because the window
        // check fails on a null date.
        val samePrev = prev?.senderId == message.senderId &&
                isWithinGroupingWindow(prev?.createdAt, message.createdAt)
        val sameNext = next?.senderId == message.senderId &&
                isWithinGroupingWindow(message.createdAt, next?.createdAt)

        // MIDDLE must be checked first, because both flags also satisfy the LAST and FIRST
        // branches.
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
            // Compares whole seconds and drops fractions. For example, 12:00:00Z and 12:04:59Z
            // differ by 299, so they are grouped; a gap of exactly 300 seconds is not.
            val secondsDiff = kotlin.math.abs(instant1.epochSecond - instant2.epochSecond)
            secondsDiff < 5 * 60  // 5 minutes in seconds
        } catch (e: Exception) {
            false
        }
    }

    /** Clear error */
    fun clearError() {
        _error.value = null
    }

    /** Listen for float definition changes published by the given owner. */
    fun subscribeToFloatPublish(ownerId: String, onChange: (String) -> Unit) {
        // Drops the previous owner's subscription so only one owner's changes reach onChange.
        realtime.unsubscribeFromFloatDefinitions()
        // The handler is set before subscribing so events arriving once subscribed already have a
        // handler.
        realtime.onFloatDefinitionsChange = onChange
        realtime.ensureConnected()
        realtime.subscribeToFloatDefinitions(ownerId)
    }

    fun unsubscribeFromFloatPublish() {
        realtime.unsubscribeFromFloatDefinitions()
        realtime.onFloatDefinitionsChange = null
    }

    // Live score updates

    fun subscribeToScores(onScoreUpdate: () -> Unit) {
        realtime.onScoreUpdate = onScoreUpdate
        realtime.ensureConnected()
        realtime.subscribeToScores()
    }

    fun unsubscribeFromScores() {
        realtime.unsubscribeFromScores()
        realtime.onScoreUpdate = null
    }

    /** Ensure the realtime connection is established. */
    fun ensureRealtimeConnected() {
        realtime.ensureConnected()
    }

    /** Suspend all realtime state for app background and disconnect the socket. */
    fun suspendForBackground() {
        typingTimerJobs.values.forEach { it.cancel() }
        typingTimerJobs.clear()
        _typingUsers.value = emptyList()
        stopPresenceHeartbeat()
        // Runs outside scope because release() cancels scope right after this call, which would
        // abort the offline request.
        GlobalScope.launch(Dispatchers.IO) { setOffline() }
        realtime.disconnect()
        networkMonitor?.stop()
    }

    /** Restart network monitoring, realtime connection and presence heartbeat, and refresh conversation list after foregrounding. */
    fun resumeFromBackground() {
        // Without an access token, nothing restarts and the service stays suspended.
        if (getAccessToken() != null) {
            networkMonitor?.start()
            realtime.ensureConnected()
            startPresenceHeartbeat()
            scope.launch { loadConversations() }
        }
    }

    /** Suspend realtime state, cancel the scope and release the realtime service. */
    fun release() {
        // Stops jobs and dispatches the offline request before the scope is cancelled.
        suspendForBackground()
        scope.cancel()
        realtime.release()
    }

    companion object {
        private const val PRESENCE_HEARTBEAT_INTERVAL_MS = 30_000L
    }
}
