/*
 * Runs two realtime sockets: the chat socket carries conversation events, typing, presence and
 * invites, and the score socket carries float definitions and score changes. Callers set the on…
 * callbacks and a token getter, then call connect or ensureConnected. OkHttp events reach the
 * handlers through MainThreadListener on the main-thread scope, and each handler first checks that
 * its socket is still the current one. Subscription sets and flags outlive a socket so that every
 * new socket can resubscribe; disconnect sets intentionallyDisconnected so that loss handlers stop
 * reconnecting, and release also cancels the scope.
 */
package com.garsavik.android.services

import com.garsavik.android.models.Message
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber

/**
 * Two WebSockets with JSON text frames, each frame carrying a "type" field. Callbacks run on the
 * main thread.
 *
 * Babbel (chat server): ws(s)://<BabbelApiClient.BASE_URL>/realtime?token=<access token>
 * (garsavik.chatApiUrl with http(s) turned into ws(s)).
 * - out: subscribe {conversationIds: [..]}, unsubscribe {conversationId},
 *   typing {conversationId, userId, userName}, ping (every 25 s; no pong within 10 s closes it).
 * - in: new_message {message: BabbelMessage}, typing {conversationId, userId},
 *   read {conversationId, userId, lastReadAt}, membership {conversationId, userId, otherUserId?, action},
 *   reaction {conversationId}, presence {userId, isOnline},
 *   invite {conversationId, conversationType, groupName, inviterId?, inviterName?},
 *   accepted {conversationId, userId, userName?}, pong.
 * Subscriptions are sent again on every open; a repeated subscribe is harmless. A socket closed or failed (a 401 on the upgrade
 * included) reconnects after 2 s, 4 s, ... up to 30 s; the token is refreshed before each attempt.
 *
 * Score service: ws(s)://<garsavik.scoreApiUrl>/realtime, no token.
 * - out: subscribe {channel: "floats", ownerId} | {channel: "scores"},
 *   unsubscribe {channel: "floats", ownerId} | {channel: "scores"}.
 * - in: float_definitions {ownerId, definitions: JSON string or object}, scores_changed.
 * On failure it reconnects after 2 s and sends the active subscriptions again; float_definitions
 * of an owner other than the subscribed one are ignored.
 */
class RealtimeService() {
    /**
     * Main dispatcher, so this class's socket handlers, heartbeat and reconnect jobs all touch the
     * plain fields below on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val client = OkHttpClient()
    /**
     * Set by configure; without it, connectBabbel returns without connecting.
     */
    private var getToken: (() -> String?)? = null

    internal var babbelWebSocket: WebSocket? = null
    /**
     * Set by disconnect and cleared by connect and ensureConnected. While it is set, the loss of
     * either socket schedules no reconnect.
     */
    internal var intentionallyDisconnected = false
    /**
     * Together with babbelConnecting, this keeps connectBabbel from opening a second socket while
     * one is open or still handshaking.
     */
    internal var babbelConnected = false
    internal var babbelConnecting = false
    internal var babbelReconnectJob: Job? = null
    /**
     * Drives the reconnect back-off and is reset to zero when a socket opens.
     */
    private var babbelReconnectAttempts = 0
    private var babbelHeartbeatJob: Job? = null
    private var babbelPongTimeoutJob: Job? = null
    // Conversations of the loaded list, and ones subscribed one by one (opened chats).
    private val listedConversationIds = mutableSetOf<String>()
    private val openedConversationIds = mutableSetOf<String>()

    private var supabaseWebSocket: WebSocket? = null
    /**
     * Kept so that restoreSupabaseSubscriptions can send the owner to a new socket, and so that
     * onSupabaseText can filter frames by it.
     */
    private var floatOwnerId: String? = null
    private var scoresSubscribed = false

    var onNewMessage: ((Message) -> Unit)? = null
    var onTyping: ((conversationId: String, userId: String) -> Unit)? = null
    var onReadUpdate: ((conversationId: String, userId: String, lastReadAt: String) -> Unit)? = null
    var onMembershipChange: ((conversationId: String, userId: String, otherId: String?, action: String) -> Unit)? = null
    var onReactionUpdate: ((conversationId: String) -> Unit)? = null
    var onPresenceUpdate: ((userId: String, isOnline: Boolean) -> Unit)? = null
    var onConversationInvite: ((conversationId: String, conversationType: String, groupName: String, inviterId: String?, inviterName: String?) -> Unit)? = null
    var onConversationAccepted: ((conversationId: String, acceptedUserId: String, acceptedUserName: String?) -> Unit)? = null
    var onNeedsTokenRefresh: (suspend () -> Unit)? = null
    var onFloatDefinitionsChange: ((String) -> Unit)? = null
    var onScoreUpdate: (() -> Unit)? = null

    fun configure(getToken: () -> String?) {
        this.getToken = getToken
    }

    fun connect() {
        intentionallyDisconnected = false
        // Only the chat socket is connected here; ensureConnected also opens the score socket.
        connectBabbel()
    }

    fun ensureConnected() {
        intentionallyDisconnected = false
        connectBabbel()
        // The score socket is opened only when none exists, and its stored subscriptions are sent
        // to it right after it is created.
        if (supabaseWebSocket == null) {
            connectSupabase()
            restoreSupabaseSubscriptions()
        }
    }

    fun disconnect() {
        intentionallyDisconnected = true
        // The reconnect is cancelled before the close. Nulling the field makes the old socket's
        // later onClosed fail the identity check in onBabbelLost.
        babbelReconnectJob?.cancel()
        babbelReconnectJob = null
        babbelHeartbeatJob?.cancel()
        babbelWebSocket?.close(1000, "Disconnect")
        babbelWebSocket = null
        babbelConnected = false
        babbelConnecting = false
        // With the field nulled, this socket's close event is ignored by onSupabaseLost.
        supabaseWebSocket?.close(1000, "Disconnect")
        supabaseWebSocket = null
    }

    fun release() {
        disconnect()
        // Once the scope is cancelled, nothing launched on it runs again, including main-thread
        // hand-offs of later socket events.
        scope.cancel()
    }

    fun subscribeToAllConversations(conversationIds: List<String>) {
        // The listed set is replaced, so ids left out are no longer resubscribed on reconnect; no
        // unsubscribe is sent for them.
        listedConversationIds.clear()
        listedConversationIds.addAll(conversationIds)
        // While not connected, the ids wait for onBabbelOpen, which subscribes the union of both
        // sets.
        if (babbelConnected) sendSubscribe(conversationIds)
    }

    fun subscribeToConversation(conversationId: String) {
        openedConversationIds.add(conversationId)
        if (babbelConnected) sendSubscribe(listOf(conversationId))
    }

    fun unsubscribeFromConversation(conversationId: String) {
        openedConversationIds.remove(conversationId)
        // Conversations of the loaded list stay subscribed, so their previews keep updating.
        if (conversationId in listedConversationIds) return
        sendBabbel("unsubscribe") { put("conversationId", conversationId) }
    }

    /**
     * Like every sendBabbel frame, this is dropped silently while no chat socket exists.
     */
    fun sendTypingIndicator(conversationId: String, userId: String, userName: String) {
        sendBabbel("typing") {
            put("conversationId", conversationId)
            put("userId", userId)
            put("userName", userName)
        }
    }

    fun subscribeToFloatDefinitions(ownerId: String) {
        // The owner is stored even when no score socket exists yet, so that
        // restoreSupabaseSubscriptions can send it later.
        floatOwnerId = ownerId
        sendSupabase("subscribe") { put("channel", "floats"); put("ownerId", ownerId) }
    }

    fun unsubscribeFromFloatDefinitions() {
        val ownerId = floatOwnerId ?: return
        floatOwnerId = null
        sendSupabase("unsubscribe") { put("channel", "floats"); put("ownerId", ownerId) }
    }

    fun subscribeToScores() {
        scoresSubscribed = true
        sendSupabase("subscribe") { put("channel", "scores") }
    }

    fun unsubscribeFromScores() {
        // The guard stops a repeated call from sending a second unsubscribe.
        if (!scoresSubscribed) return
        scoresSubscribed = false
        sendSupabase("unsubscribe") { put("channel", "scores") }
    }

    // MARK: - Babbel

    internal fun connectBabbel() {
        // Returns while a socket is up or mid-handshake, so repeated calls open at most one
        // socket.
        if (babbelConnected || babbelConnecting) return
        val token = getToken?.invoke() ?: run {
            Timber.d("RealtimeService: No token, Babbel not connected")
            return
        }
        babbelConnecting = true
        val url = BabbelApiClient.BASE_URL.trimEnd('/').replaceFirst("http", "ws") + "/realtime?token=" + URLEncoder.encode(token, "UTF-8")
        Timber.d("RealtimeService: Connecting Babbel")
        // The connecting flag is set before the socket is created, and the listener sends the
        // socket's events back through the main-thread scope.
        babbelWebSocket = client.newWebSocket(Request.Builder().url(url).build(), MainThreadListener(::onBabbelOpen, ::onBabbelText, ::onBabbelLost))
    }

    private fun onBabbelOpen(socket: WebSocket) {
        // Events from a socket that was replaced, or dropped by disconnect, are ignored.
        if (socket !== babbelWebSocket) return
        Timber.d("RealtimeService: Babbel connected")
        babbelConnected = true
        babbelConnecting = false
        babbelReconnectAttempts = 0
        // The union of both sets, so a conversation that is in both goes out once.
        val ids = listedConversationIds + openedConversationIds
        if (ids.isNotEmpty()) sendSubscribe(ids)
        startBabbelHeartbeat()
    }

    private fun onBabbelLost(socket: WebSocket) {
        if (socket !== babbelWebSocket) return
        babbelWebSocket = null
        babbelConnected = false
        babbelConnecting = false
        babbelHeartbeatJob?.cancel()
        if (intentionallyDisconnected) return
        // With the pre-increment, the first loss waits 2000 ms, the second 4000 ms, and the
        // fifteenth and every later one 30000 ms. The count goes back to 0 on the next open.
        val delayMs = minOf(30_000L, 2_000L * ++babbelReconnectAttempts)
        Timber.d("RealtimeService: Babbel lost, reconnecting in $delayMs ms")
        // Any pending reconnect is cancelled first, so only one reconnect job exists.
        babbelReconnectJob?.cancel()
        babbelReconnectJob = scope.launch { scheduleBabbelReconnect(delayMs) }
    }

    private fun onBabbelText(socket: WebSocket, text: String) {
        if (socket !== babbelWebSocket) return
        val obj = parse(text) ?: return
        // Reads a field as text, giving null when the field is absent or JSON null.
        fun str(key: String) = obj[key]?.jsonPrimitive?.contentOrNull
        val conversationId = str("conversationId")
        // Unknown types fall through silently. In each branch a missing required field returns
        // early, so no callback gets partial data; optional fields such as otherUserId stay null,
        // a missing groupName becomes "", and pong cancels the timeout armed after the last ping.
        when (str("type")) {
            "new_message" -> {
                val message = try {
                    // A frame with no message returns early, and one whose message fails to decode
                    // is logged and dropped.
                    BabbelApiClient.json.decodeFromJsonElement(BabbelMessage.serializer(), obj["message"] ?: return)
                } catch (e: SerializationException) {
                    Timber.w("RealtimeService: Unreadable message: ${e.message}")
                    return
                }
                onNewMessage?.invoke(message.toMessage())
            }
            "typing" -> onTyping?.invoke(conversationId ?: return, str("userId") ?: return)
            "read" -> onReadUpdate?.invoke(conversationId ?: return, str("userId") ?: return, str("lastReadAt") ?: return)
            "membership" -> onMembershipChange?.invoke(conversationId ?: return, str("userId") ?: return, str("otherUserId"), str("action") ?: return)
            "reaction" -> onReactionUpdate?.invoke(conversationId ?: return)
            "presence" -> onPresenceUpdate?.invoke(str("userId") ?: return, obj["isOnline"]?.jsonPrimitive?.booleanOrNull ?: return)
            "invite" -> onConversationInvite?.invoke(
                conversationId ?: return, str("conversationType") ?: return, str("groupName") ?: "", str("inviterId"), str("inviterName"),
            )
            "accepted" -> onConversationAccepted?.invoke(conversationId ?: return, str("userId") ?: return, str("userName"))
            "pong" -> babbelPongTimeoutJob?.cancel()
        }
    }

    private fun startBabbelHeartbeat() {
        // The old heartbeat is cancelled first, so each connection has one ping loop.
        babbelHeartbeatJob?.cancel()
        babbelHeartbeatJob = scope.launch {
            while (isActive) {
                // The first ping goes out 25 s after the open, and then one every 25 s.
                delay(25_000L)
                sendBabbel("ping") {}
                // A new ping replaces the timeout still pending from the previous one.
                babbelPongTimeoutJob?.cancel()
                // A child of the heartbeat, so stopping the heartbeat also drops the pending timeout.
                babbelPongTimeoutJob = launch { checkBabbelHeartbeatTimeout(this@RealtimeService) }
            }
        }
    }

    private fun sendSubscribe(conversationIds: Collection<String>) =
        sendBabbel("subscribe") { putJsonArray("conversationIds") { conversationIds.forEach { add(JsonPrimitive(it)) } } }

    private fun sendBabbel(type: String, fields: JsonObjectBuilder.() -> Unit) {
        // The type is written first, then the caller's fields; with no socket the frame is
        // dropped.
        babbelWebSocket?.send(buildJsonObject { put("type", type); fields() }.toString())
    }

    // MARK: - Score service

    internal fun connectSupabase() {
        // At most one score socket exists. There is no connecting flag because the non-null field
        // also covers the handshake.
        if (supabaseWebSocket != null) return
        // The base URL comes from a JVM system property, with a fixed default when it is unset.
        val base = System.getProperty("garsavik.scoreApiUrl", "https://api.scores.example")
        val url = base.trimEnd('/').replaceFirst("http", "ws") + "/realtime"
        Timber.d("RealtimeService: Connecting score socket")
        // The open callback is empty, since the callers that create this socket send its
        // subscriptions themselves.
        supabaseWebSocket = client.newWebSocket(Request.Builder().url(url).build(), MainThreadListener({}, ::onSupabaseText, ::onSupabaseLost))
    }

    internal fun restoreSupabaseSubscriptions() {
        // Nothing is sent when no socket exists, because sendSupabase drops frames then.
        floatOwnerId?.let { ownerId -> sendSupabase("subscribe") { put("channel", "floats"); put("ownerId", ownerId) } }
        if (scoresSubscribed) sendSupabase("subscribe") { put("channel", "scores") }
    }

    private fun onSupabaseLost(socket: WebSocket) {
        if (socket !== supabaseWebSocket) return
        supabaseWebSocket = null
        // The field is nulled first, so connectSupabase, which returns early on a non-null socket,
        // can open a new one.
        if (!intentionallyDisconnected) scope.launch { connectSupabaseOnFailure() }
    }

    private fun onSupabaseText(socket: WebSocket, text: String) {
        if (socket !== supabaseWebSocket) return
        val obj = parse(text) ?: return
        when (obj["type"]?.jsonPrimitive?.contentOrNull) {
            "float_definitions" -> {
                // The comparison is on text, so a frame without ownerId passes only while
                // floatOwnerId is null.
                if (obj["ownerId"]?.jsonPrimitive?.contentOrNull != floatOwnerId) return
                val definitions = obj["definitions"] ?: return
                // The callback gets the string's content when definitions is a JSON string, and
                // the element's JSON text otherwise.
                onFloatDefinitionsChange?.invoke(
                    if (definitions is JsonPrimitive && definitions.isString) definitions.content else definitions.toString()
                )
            }
            "scores_changed" -> onScoreUpdate?.invoke()
        }
    }

    private fun sendSupabase(type: String, fields: JsonObjectBuilder.() -> Unit) {
        supabaseWebSocket?.send(buildJsonObject { put("type", type); fields() }.toString())
    }

    private fun parse(text: String): JsonObject? =
        try {
            // Only JSON objects are accepted. Arrays, primitives and malformed text are logged and
            // give null.
            BabbelApiClient.json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            Timber.w("RealtimeService: Unreadable frame: ${e.message}")
            null
        }

    /** Hands open, text frames and loss (closed or failed) of a socket to the main thread. */
    private inner class MainThreadListener(
        private val opened: (WebSocket) -> Unit,
        private val received: (WebSocket, String) -> Unit,
        private val lost: (WebSocket) -> Unit,
    ) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // OkHttp calls these on its own threads, and each one is relaunched on the main-thread
            // scope.
            scope.launch { opened(webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            scope.launch { received(webSocket, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the server's close lets OkHttp finish the close handshake and then call
            // onClosed, which reports the loss.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scope.launch { lost(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failures include a refused upgrade, where response carries the HTTP status;
            // otherwise the logged code is null.
            Timber.w("RealtimeService: Socket failed (${response?.code}): ${t.message}")
            scope.launch { lost(webSocket) }
        }
    }
}
