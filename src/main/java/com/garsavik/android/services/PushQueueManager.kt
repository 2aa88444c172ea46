/*
 * Pushes locally pending messages to the server one at a time and records each returned server id.
 * processQueue loads the pending list and passes each message to processSingleMessage, which trims
 * its data through encodeMessageData, sends it, then calls markSynced with the temporary id. A
 * failure in one message is logged and swallowed, so the loop continues with the next.
 */
package com.garsavik.android.services

import com.garsavik.android.data.MessageRepository
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Syncs pending (unsent) messages to the server.
 */
class PushQueueManager(private val messageRepo: MessageRepository) {

    suspend fun processQueue(accessToken: String) {
        val pending = messageRepo.getPendingMessages()
        if (pending.isEmpty()) {
            Timber.d(" No pending messages to process")
            return
        }
        Timber.d(" Processing ${pending.size} pending messages")
        // Messages are sent sequentially, and each send is awaited before the next one starts.
        for (msg in pending) {
            processSingleMessage(msg, accessToken)
        }
    }

    private suspend fun processSingleMessage(msg: Message, accessToken: String) {
        // Messages without a temporary id or a conversation id are skipped without logging, since
        // markSynced keys on the temp id.
        val tempId = msg.clientTempId ?: return
        val conversationId = msg.conversationId ?: return

        try {
            // Encoding runs inside the try, so a non-primitive value under a string field, which
            // makes jsonPrimitive throw, ends in the catch below.
            val encodedMessageData = msg.messageData?.let { encodeMessageData(it, msg.messageType) }
            // Null content is sent as an empty string, and the type is sent as its lowercased enum
            // name, e.g. SCORE_CARD becomes score_card.
            val serverId = BabbelApiClient.sendMessage(
                conversationId = conversationId,
                content = msg.content ?: "",
                messageType = msg.messageType.name.lowercase(),
                messageData = encodedMessageData,
                accessToken = accessToken
            )
            // This runs only after sendMessage returns, so a failed send is never marked synced.
            messageRepo.markSynced(tempId, serverId)
            Timber.d(" Message synced: $tempId -> $serverId")
        } catch (e: Exception) {
            Timber.d(" Failed to sync message $tempId: ${e.message}")
        }
    }

    /**
     * Re-encodes messageData, keeping only the fields known for the given message type.
     */
    private fun encodeMessageData(data: JsonElement, messageType: MessageType): JsonObject? {
        if (data !is JsonObject) return null

        return when (messageType) {
            MessageType.STICKER -> buildJsonObject {
                data["stickerId"]?.let { put("stickerId", it.jsonPrimitive.content) }
                data["name"]?.let { put("name", it.jsonPrimitive.content) }
            }
            MessageType.SCORE_CARD -> buildJsonObject {
                // intOrNull also accepts numeric strings: "7" becomes 7, while "7.5" or "x" drops
                // the key.
                data["score"]?.jsonPrimitive?.intOrNull?.let { put("score", it) }
                data["leftScore"]?.jsonPrimitive?.intOrNull?.let { put("leftScore", it) }
                data["rightScore"]?.jsonPrimitive?.intOrNull?.let { put("rightScore", it) }
                data["gameOverReason"]?.let { put("gameOverReason", it.jsonPrimitive.content) }
                data["timestamp"]?.let { put("timestamp", it.jsonPrimitive.content) }
            }
            MessageType.LOCATION -> buildJsonObject {
                data["latitude"]?.jsonPrimitive?.doubleOrNull?.let { put("latitude", it) }
                data["longitude"]?.jsonPrimitive?.doubleOrNull?.let { put("longitude", it) }
                data["accuracy"]?.jsonPrimitive?.doubleOrNull?.let { put("accuracy", it) }
                data["timestamp"]?.let { put("timestamp", it.jsonPrimitive.content) }
                data["placeName"]?.let { put("placeName", it.jsonPrimitive.content) }
            }
            MessageType.RICH -> buildJsonObject {
                data["subtype"]?.let { put("subtype", it.jsonPrimitive.content) }
                // payload is copied as any JSON value, unlike the other fields.
                data["payload"]?.let { put("payload", it) }
                data["fallback"]?.let { put("fallback", it.jsonPrimitive.content) }
            }
            // Other message types are not re-encoded
            else -> null
        }
    }
}
