package com.garsavik.android.services

import com.garsavik.android.data.MessageRepository
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageType
import com.garsavik.android.models.RichSubtype
import com.garsavik.android.models.Sticker
import com.garsavik.android.models.SyncStatus
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

// This file shows part 6 of 8 of the MessagingService class: the functions that send text, rich and
// sticker or score-card messages, queue them locally and mark them synced when the server answers.
// Used here, declared in other parts:
//   val isOffline: StateFlow<Boolean>  (of NetworkMonitor)
//   fun getAccessToken(): String?
class MessagingService {

    private var currentUserId: String? = null
    private var currentUserName: String? = null
    private var networkMonitor: NetworkMonitor? = null
    private var messageRepo: MessageRepository? = null
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())

    // ── Text messaging ────────────────────────────────────────────────

    suspend fun sendTextMessage(text: String, conversationId: String): Boolean {
        // False is returned only when no user is set or the text is blank. Every other path
        // returns true.
        val userId   = currentUserId ?: return false
        val userName = currentUserName ?: return false
        if (text.isBlank()) return false

        val repo    = messageRepo
        val monitor = networkMonitor
        val tempId  = UUID.randomUUID().toString()

        repo?.insertPending(tempId, conversationId, userId, userName, text, MessageType.TEXT, null)?.let { local ->
            _currentMessages.value = _currentMessages.value + local
        }

        // The `== true` comparison treats a missing monitor as online, so a send is attempted
        // whenever offline status is unknown.
        if (monitor?.isOffline?.value == true) {
            Timber.d("Message queued (offline)")
            return true
        }

        // Without a token the message stays pending locally, yet the call still reports true,
        // because true means the message was stored locally, not that it was delivered.
        val token = getAccessToken() ?: return true
        try {
            val msgId = BabbelApiClient.sendMessage(
                conversationId = conversationId,
                content        = text,
                subtype        = "text",
                richPayload    = null,
                accessToken    = token
            )
            repo?.markSynced(tempId, msgId)
            // Only the entry carrying this temp ID gets the server ID, so other pending messages
            // keep their own temp IDs.
            _currentMessages.value = _currentMessages.value.map {
                if (it.clientTempId == tempId)
                    it.copy(id = msgId, syncStatus = SyncStatus.SYNCED)
                else it
            }
            Timber.d("Sent message $msgId")
        } catch (e: Exception) {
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
        val userId   = currentUserId ?: return false
        val userName = currentUserName ?: return false
        val repo     = messageRepo
        val monitor  = networkMonitor
        val clientId = UUID.randomUUID().toString()

        repo?.insertPending(
            clientTempId = clientId,
            conversationId = conversationId,
            senderId = userId,
            senderName = userName,
            content = null,
            subtype = com.garsavik.android.models.MessageType.RICH,
            richPayload = buildJsonObject {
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
            val richPayloadJson = buildJsonObject {
                put("subtype", subtype)
                put("payload", payload)
                if (fallback != null) put("fallback", fallback)
            }
            val msgId = BabbelApiClient.sendMessage(
                conversationId = conversationId,
                content        = "",
                subtype        = "rich",
                richPayload    = richPayloadJson,
                accessToken    = token
            )
            repo?.markSynced(clientId, msgId)
            _currentMessages.value = _currentMessages.value.map {
                if (it.clientTempId == clientId)
                    it.copy(id = msgId, syncStatus = SyncStatus.SYNCED)
                else it
            }
            Timber.d("Sent rich message ($subtype) $msgId")
        } catch (e: Exception) {
            Timber.w("Failed to send rich message (will retry when online): ${e.message}")
        }
        return true
    }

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
        // The timestamp is taken once before the payload is built, so it marks when sending began.
        val timestamp = Instant.now().toString()
        return sendRichMessage(
            subtype  = RichSubtype.SCORE_CARD.value,
            payload  = buildJsonObject {
                put("score", score)
                put("leftScore", leftScore)
                put("rightScore", rightScore)
                if (gameOverReason != null) put("gameOverReason", gameOverReason)
                put("timestamp", timestamp)
            },
            fallback = "[Poäng: ${score}p]",
            conversationId = conversationId
        )
    }
}
