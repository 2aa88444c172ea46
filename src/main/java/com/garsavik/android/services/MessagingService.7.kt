package com.garsavik.android.services

import com.garsavik.android.models.AppError
import com.garsavik.android.models.GroupMember
import com.garsavik.android.models.MessageReaction
import com.garsavik.android.models.RichSubtype
import com.garsavik.android.models.UserSearchResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import timber.log.Timber
import java.time.Instant

class MessagingService {
    private val _currentReactions = MutableStateFlow<Map<String, List<MessageReaction>>>(emptyMap())
    private val _error = MutableStateFlow<AppError?>(null)

    suspend fun sendLocation(latitude: Double, longitude: Double, accuracy: Double?, placeName: String?, conversationId: String): Boolean {
        // The fallback text always names a place, while the payload below leaves out placeName
        // when it is null.
        val placeNameDisplay = placeName ?: "Okänd"
        val fallback = "[Plats: $placeNameDisplay]"
        // Instant.toString gives an ISO-8601 UTC string.
        val timestamp = Instant.now().toString()

        val payload = buildJsonObject {
            put("latitude", JsonPrimitive(latitude))
            put("longitude", JsonPrimitive(longitude))
            // Optional fields are omitted rather than sent as JSON null.
            if (accuracy != null) put("accuracy", JsonPrimitive(accuracy))
            if (placeName != null) put("placeName", JsonPrimitive(placeName))
            put("timestamp", JsonPrimitive(timestamp))
        }

        return sendRichMessage(RichSubtype.LOCATION.value, payload, fallback, conversationId)
    }

    suspend fun loadReactions(messageIds: List<String>) {
        // A missing token or an empty id list returns before any request and without changing
        // state.
        val accessToken = getAccessToken() ?: return
        if (messageIds.isEmpty()) return

        try {
            val dtos = BabbelApiClient.getReactions(messageIds, accessToken)
            val reactions = dtos.toMessageReactions()

            val grouped = reactions.groupBy { it.messageId }
            // Works on a copy, and entries for messages not in messageIds are kept as they were.
            val current = _currentReactions.value.toMutableMap()
            // Requested messages without reactions must not keep stale entries
            messageIds.forEach { messageId ->
                current[messageId] = mutableListOf()
            }
            // Runs after the reset above, so fetched reactions overwrite the empty lists; swapping
            // the two loops would blank every requested message.
            grouped.forEach { (messageId, reactionList) ->
                current[messageId] = reactionList.toMutableList()
            }
            _currentReactions.value = current
        } catch (e: Exception) {
            // On failure the state flow is left untouched, so earlier reactions stay visible.
            Timber.e("Failed to load reactions: ${e.message}")
        }
    }

    suspend fun toggleReaction(messageId: String, emoji: String) {
        val accessToken = getAccessToken() ?: return

        try {
            BabbelApiClient.toggleReaction(messageId, emoji, accessToken)
            // Reloads only this message; if the toggle call throws, the reload is skipped.
            loadReactions(listOf(messageId))
        } catch (e: Exception) {
            Timber.e("Failed to toggle reaction: ${e.message}")
        }
    }

    // === Presence ===

    suspend fun updatePresence() {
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
        // A blank query returns an empty list without a request, which callers cannot tell apart
        // from a failed search.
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
            Timber.e("Failed to get group members: ${e.message}")
            emptyList()
        }
    }

    suspend fun addGroupMember(conversationId: String, userId: String): Boolean {
        val accessToken = getAccessToken() ?: return false

        return try {
            BabbelApiClient.addGroupMember(conversationId, userId, accessToken)
            true
        } catch (e: Exception) {
            // Unlike searchUsers and getGroupMembers, a failure here also sets the shared error
            // state.
            _error.value = AppError.Unknown("Kunde inte lägga till medlem")
            Timber.e("Failed to add group member: ${e.message}")
            false
        }
    }

    suspend fun leaveGroup(conversationId: String, userId: String? = null): Boolean {
        val accessToken = getAccessToken() ?: return false

        return try {
            BabbelApiClient.leaveGroup(conversationId, accessToken, userId)
            loadConversations()
            true
        } catch (e: Exception) {
            _error.value = AppError.Unknown("Kunde inte lämna grupp")
            Timber.e("Failed to leave group: ${e.message}")
            false
        }
    }
}
