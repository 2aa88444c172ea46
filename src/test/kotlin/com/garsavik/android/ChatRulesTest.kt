/*
 * Tests MessagingService's rules directly, without screens. Covered are merging queued offline
 * messages with the server's, group positions, read receipts, typing expiry, rich payloads and
 * reactions. setUp signs up Anna through AuthManager and Bo through BabbelApiClient, configures a
 * MessagingService as Anna, creates their DM, has Bo accept it, and runs the main looper so Anna's
 * socket can connect. Tests seed pending messages into the Room-backed repository, act through the
 * service or as Bo through the client, then read currentMessages, typingUsers or currentReactions.
 * Socket-driven timing is controlled by idling or advancing the main looper.
 */
package com.garsavik.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garsavik.android.data.AppDatabase
import com.garsavik.android.data.MessageRepository
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageGroupPosition
import com.garsavik.android.models.MessageType
import com.garsavik.android.models.RichMessageData
import com.garsavik.android.models.Sticker
import com.garsavik.android.models.SyncStatus
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.BabbelAuthResponse
import com.garsavik.android.services.MessagingService
import com.garsavik.android.services.RealtimeService
import com.garsavik.android.standin.StandIns
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the chat jobs rest on, through MessagingService against the stand-in chat server. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: MessagingService
    /**
     * Anna's user id, used as the sender of her pending messages.
     */
    private lateinit var anna: String
    /**
     * Bo's signup response, used for his token and user id.
     */
    private lateinit var bo: BabbelAuthResponse
    private lateinit var conversationId: String

    @Before fun setUp() {
        StandIns.start()
        freshDevice(app)
        val auth = AuthManager(app)
        runBlocking {
            auth.signUp("anna@test.se", "hemligt1", "Anna")
            bo = BabbelApiClient.signup("bo@test.se", "hemligt1")
            BabbelApiClient.updateProfile(bo.user!!.id, "Bo", bo.accessToken)
        }
        anna = auth.currentUser.value!!.id
        service = MessagingService(auth, app)
        // The service is configured with Anna's token, id and name before any call that reaches
        // the server.
        service.configure(auth.getCurrentAccessToken(), anna, "Anna")
        // getOrCreateDM returns a pair whose first item is the conversation id.
        conversationId = runBlocking { service.getOrCreateDM(bo.user!!.id)!!.first }
        runBlocking { BabbelApiClient.acceptConversation(conversationId, bo.accessToken) }
        // Anna's socket opens and subscribes on the main thread.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @After fun tearDown() {
        service.release()
        StandIns.stop()
    }

    @Test fun loadMessagesMergesPendingInTimeOrderAndGroupsWithinFiveMinutes() {
        runBlocking { BabbelApiClient.sendMessage(conversationId, "från servern", accessToken = bo.accessToken) }
        // The server's id for Bo's message, reused below by the "dupe" pending entry.
        val serverId = runBlocking { BabbelApiClient.getMessages(conversationId, 50, bo.accessToken) }.single().messageId
        // Pending (offline) messages: one already on the server, one of another conversation.
        pending("a1", anna, "2000-01-01T10:00:00.000Z")
        pending("a2", anna, "2000-01-01T10:00:30.000Z")
        pending("a3", anna, "2000-01-01T10:05:29.000Z") // 299 s after a2: same group
        pending("a4", anna, "2000-01-01T10:10:29.000Z") // 300 s after a3: a new group
        // A message from Bo breaks Anna's run, so a4 before it and a5 after it each stand alone.
        pending("b1", bo.user!!.id, "2000-01-01T10:10:30.000Z")
        pending("a5", anna, "2000-01-01T10:10:31.000Z")
        // Dated in 2100, so it sorts after the server message sent now.
        pending("late", anna, "2100-01-01T00:00:00.000Z")
        // It shares the server message's id and is expected not to show twice: "dupe" is absent
        // from the result.
        pending("dupe", bo.user!!.id, "2000-01-01T09:00:00.000Z", messageId = serverId)
        // It belongs to another conversation and is left out.
        pending("elsewhere", anna, "2000-01-01T09:00:00.000Z", conversation = "another")

        runBlocking { service.loadMessages(conversationId) }
        val messages = service.currentMessages.value
        // Pending and server messages are sorted by time together: a1 through a5 in 2000, then the
        // server's message, then "late".
        assertEquals(listOf("a1", "a2", "a3", "a4", "b1", "a5", "från servern", "late"), messages.map { it.content })
        assertEquals(
            listOf("FIRST", "MIDDLE", "LAST", "SINGLE", "SINGLE", "SINGLE"),
            messages.take(6).mapIndexed { i, m -> service.messageGroupPosition(m, i).name }
        )
        // "late" follows Bo's message from another sender, so it is SINGLE.
        assertEquals(MessageGroupPosition.SINGLE, service.messageGroupPosition(messages[7], 7))
    }

    @Test fun readReceiptMarksMyMessagesUpToTheReadTime() {
        // Dated after any read time the server can give, so it must stay unread.
        pending("later", anna, "2100-01-01T00:00:00.000Z")
        runBlocking {
            service.loadMessages(conversationId)
            service.sendTextMessage("Hej Bo", conversationId)
        }
        assertFalse(service.currentMessages.value.any { it.isRead })
        runBlocking { BabbelApiClient.markMessagesRead(conversationId, bo.accessToken) }
        // The receipt arrives over the socket, so the test waits for it.
        waitUntil { service.currentMessages.value.any { it.isRead } }
        val read = service.currentMessages.value.associate { it.content to it.isRead }
        // Only the message sent before the read is marked read.
        assertEquals(mapOf("Hej Bo" to true, "later" to false), read)
    }

    @Test fun typingShowsByNameAndExpiresThreeSecondsAfterTheLastSignal() {
        runBlocking {
            service.loadConversations()
            service.loadMessages(conversationId)
        }
        val boSocket = RealtimeService().apply {
            configure { bo.accessToken }
            connect()
            waitUntil { babbelConnected }
        }
        // Lets Anna's side handle the connection before Bo's first signal.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        boSocket.sendTypingIndicator(conversationId, bo.user!!.id, "Bo")
        waitUntil { service.typingUsers.value == listOf("Bo") }
        // The looper's clock moves 2000 ms; the typing entry must still be there at the next
        // signal.
        advance(2000)
        boSocket.sendTypingIndicator(conversationId, bo.user!!.id, "Bo")
        // The second signal restarts the timer: two seconds later Bo still types.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // 4000 ms after the first signal but only 2000 after the second, Bo still types.
        advance(2000)
        assertEquals(listOf("Bo"), service.typingUsers.value)
        // 3100 ms after the last signal the entry has expired.
        advance(1100)
        assertEquals(emptyList<String>(), service.typingUsers.value)
        boSocket.release()
    }

    @Test fun richMessagesKeepOnePayloadLocallyAndOnTheServer() {
        runBlocking {
            service.loadMessages(conversationId)
            service.sendSticker(Sticker("vera_kiss", "Vera pussar", listOf(132), listOf(12), true), conversationId)
            service.sendScoreCard(1234, 700, 534, null, conversationId)
            // No place name is given, so the fallback below reads "Okänd".
            service.sendLocation(59.3, 18.0, null, null, conversationId)
        }
        val local = service.currentMessages.value.map { it.messageData as JsonObject }
        val server = runBlocking { BabbelApiClient.getMessages(conversationId, 50, bo.accessToken) }
        // The payloads kept locally equal the server's, in the same order.
        assertEquals(local, server.map { it.messageData })
        // Rich messages carry their content only in messageData; the text content is empty on the
        // server.
        assertTrue(server.all { it.messageType == "rich" && it.content == "" })
        assertTrue(service.currentMessages.value.all { it.messageType == MessageType.RICH && it.syncStatus == SyncStatus.SYNCED })

        // Destructured in send order: sticker, score card, location.
        val (sticker, card, place) = local.map { Json.decodeFromJsonElement(RichMessageData.serializer(), it) }
        assertEquals(buildJsonObject { put("stickerId", "vera_kiss"); put("name", "Vera pussar") }, sticker.payload)
        assertEquals("[Sticker: Vera pussar]", sticker.fallback)
        // Absent optional fields are left out, not sent as null.
        assertEquals(setOf("score", "leftScore", "rightScore", "timestamp"), (card.payload as JsonObject).keys)
        // The fallback text carries the score with "p".
        assertEquals("[Poäng: 1234p]", card.fallback)
        assertEquals(setOf("latitude", "longitude", "timestamp"), (place.payload as JsonObject).keys)
        // Without a place name the location falls back to "Okänd".
        assertEquals("[Plats: Okänd]", place.fallback)
    }

    @Test fun richDataAccessorsAnswerOnlyForTheirSubtype() {
        val location = RichMessageData("location", buildJsonObject { put("latitude", 59.3); put("longitude", 18.0) })
        // The location accessor answers for "location"; the others return null.
        assertEquals(59.3, location.asLocationData()!!.latitude, 0.0)
        assertNull(location.asStickerData())
        assertNull(location.asScoreCardData())
        // A location needs both coordinates; a sticker or score card is built even without fields.
        assertNull(RichMessageData("location", buildJsonObject { put("latitude", 59.3) }).asLocationData())
        // A sticker with an empty payload still decodes, with a null stickerId.
        assertNull(RichMessageData("sticker", JsonObject(emptyMap())).asStickerData()!!.stickerId)
        // A non-integer score gives a null score rather than a failure.
        assertNull(RichMessageData("score_card", buildJsonObject { put("score", JsonPrimitive(3.5)) }).asScoreCardData()!!.score)
    }

    @Test fun reactionsReloadForTheToggledMessageAndLiveForTheConversation() {
        runBlocking {
            service.loadMessages(conversationId)
            service.sendTextMessage("Ett", conversationId)
            service.sendTextMessage("Två", conversationId)
        }
        // The two message ids in send order.
        val (one, two) = service.currentMessages.value.map { it.messageId }
        runBlocking { service.toggleReaction(one, "👍") }
        // Anna's own reaction shows with userReacted true.
        assertEquals(listOf("👍" to true), service.currentReactions.value[one]!!.map { it.emoji to it.userReacted })

        // Bo's reaction on the other message reaches Anna through the conversation's reaction event.
        runBlocking { BabbelApiClient.toggleReaction(two, "🔥", bo.accessToken) }
        waitUntil { service.currentReactions.value[two].orEmpty().isNotEmpty() }
        // Bo's reaction shows with userReacted false for Anna.
        assertEquals(listOf("🔥" to false), service.currentReactions.value[two]!!.map { it.emoji to it.userReacted })

        // Taking 👍 back leaves no stale entry for that message and keeps the other's.
        runBlocking { service.toggleReaction(one, "👍") }
        // The toggled message's entry becomes an empty list, not a missing key.
        assertEquals(emptyList<Any>(), service.currentReactions.value[one])
        assertEquals(1, service.currentReactions.value[two]!!.single().count)
    }

    /** An offline message waiting in the app's queue. */
    private fun pending(content: String, sender: String, createdAt: String, messageId: String = "tmp-$content", conversation: String = conversationId) =
        runBlocking {
            MessageRepository(AppDatabase.getInstance(app).messageDao()).upsert(
                Message(messageId, conversation, sender, "Någon", content, MessageType.TEXT, null, createdAt,
                    clientTempId = "tmp-$content", syncStatus = SyncStatus.PENDING),
                conversation
            )
        }

    /**
     * Runs the main looper's tasks that fall due within ms of simulated time, so timers advance
     * without real waiting.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
