package com.garsavik.android

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.BabbelAuthResponse
import com.garsavik.android.services.MessagingService
import com.garsavik.android.services.RealtimeService
import com.garsavik.android.services.scheduleBabbelReconnect
import com.garsavik.android.standin.StandIns
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The realtime job as Anna sees it with the messages sheet open while Bo acts live, then the realtime rules
 * through MessagingService and RealtimeService against the stand-in chat server.
 */
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var auth: AuthManager
    private lateinit var anna: String
    private lateinit var bo: BabbelAuthResponse
    /**
     * Stays null unless messaging() was called, so tearDown releases a service only when one
     * exists.
     */
    private var service: MessagingService? = null
    /**
     * Each socket opened by socketOf() is collected here so tearDown can release all of them.
     */
    private val sockets = mutableListOf<RealtimeService>()

    @Before fun setUp() {
        StandIns.start()
        freshDevice(app)
        auth = AuthManager(app)
        runBlocking {
            auth.signUp("anna@test.se", "hemligt1", "Anna")
            bo = BabbelApiClient.signup("bo@test.se", "hemligt1")
            BabbelApiClient.updateProfile(bo.user!!.id, "Bo", bo.accessToken)
        }
        // anna holds only the user id; her access token is read from auth when needed.
        anna = auth.currentUser.value!!.id
    }

    @After fun tearDown() {
        service?.release()
        sockets.forEach { it.release() }
        StandIns.stop()
    }

    /** Invites, messages, typing and receipts arrive live; background sets Anna offline, foreground reconnects. */
    @Test fun eventsReachTheOpenScreensAndFollowTheActivity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        until { has("Meddelanden") }
        compose.onNodeWithText("Meddelanden").performClick()
        until { has("Inga konversationer än") }
        // Bo's invite reaches Anna's socket once it is open.
        val messaging = ReflectionHelpers.getField<MessagingService>(controller.get(), "messagingService")
        // Waits until the realtime socket is connected, read through two private fields, before Bo
        // acts.
        until { ReflectionHelpers.getField<RealtimeService>(messaging, "realtime").babbelConnected }
        // Bo's token opens a direct conversation with Anna's id, which reaches her as an invite.
        val conversationId = runBlocking { BabbelApiClient.getOrCreateDM(anna, bo.accessToken).conversationId }
        until { has("Inbjudan från Bo") }
        compose.onNode(hasContentDescription("Godkänn")).performClick()
        until { !has("Inbjudan från Bo") && any(hasText("Bo") and hasClickAction()) }

        runBlocking { BabbelApiClient.sendMessage(conversationId, "Hej Anna", accessToken = bo.accessToken) }
        until { has("Hej Anna") }
        compose.onNodeWithText("Hej Anna").performClick()
        // Opening the chat makes the app mark it read on the server.
        until { StandIns.chat.served.any { it.endsWith("$conversationId/read") } }
        compose.onNode(hasSetTextAction()).performTextInput("Hej Bo")
        compose.onNodeWithContentDescription("Skicka").performClick()
        // The server has Bo's first message and Anna's reply, two in all.
        until { runBlocking { BabbelApiClient.getMessages(conversationId, 50, bo.accessToken) }.size == 2 }
        val boSocket = socketOf(bo)
        // Sends the typing event again on each poll, so one that arrives before the chat is
        // listening is followed by another.
        until { boSocket.sendTypingIndicator(conversationId, bo.user!!.id, "Bo"); has("Bo skriver…") }
        runBlocking {
            // Bo reads Anna's reply, then writes; the screen must show both the new text and the
            // "Läst" receipt.
            BabbelApiClient.markMessagesRead(conversationId, bo.accessToken)
            BabbelApiClient.sendMessage(conversationId, "Läget?", accessToken = bo.accessToken)
        }
        until { has("Läget?") && has("Läst") }

        // Moving the activity to the background must set Anna offline, as Bo's profile request
        // shows.
        controller.pause().stop()
        until { runBlocking { BabbelApiClient.getProfile(anna, bo.accessToken) }.isOnline == false }
        // What Bo writes meanwhile is in the open chat once Anna is back.
        runBlocking { BabbelApiClient.sendMessage(conversationId, "Medan du var borta", accessToken = bo.accessToken) }
        controller.start().resume()
        until { has("Medan du var borta") }
        until { runBlocking { BabbelApiClient.getProfile(anna, bo.accessToken) }.isOnline == true }
        // Reconnection is checked on the socket itself, and a message sent afterwards must still
        // arrive live.
        until { ReflectionHelpers.getField<RealtimeService>(messaging, "realtime").babbelConnected }
        runBlocking { BabbelApiClient.sendMessage(conversationId, "Tillbaka?", accessToken = bo.accessToken) }
        until { has("Tillbaka?") }
        controller.pause().stop().destroy()
    }

    /** Presence reloads the list once, a second after the last of several changes. */
    @Test fun presenceIsDebouncedAndRepeatsAreSkipped() {
        val conversationId = acceptedConversation()
        settle()
        // Reload count after the setup loads, used as the baseline.
        val before = reloads()
        // Three presence changes come in quick succession: online, offline, online.
        runBlocking {
            BabbelApiClient.updatePresence(bo.accessToken)
            BabbelApiClient.setOffline(bo.accessToken)
            BabbelApiClient.updatePresence(bo.accessToken)
        }
        settle()
        // 900 ms after the last change the debounce has not fired, so the count is unchanged.
        advance(900)
        assertEquals(before, reloads())
        // 200 ms more, 1100 ms in all, passes the one-second debounce.
        advance(200)
        waitUntil { service!!.conversation(conversationId)?.isOnline == true }
        // One list load (with its request count): one debounced reload for three changes.
        settle()
        assertEquals(before + 2, reloads())
    }

    /** Another member leaving counts as a membership change and reloads the list; Anna's own messages are not unread. */
    @Test fun membershipChangesRefreshTheListAndOwnMessagesAreSkipped() {
        // Bo creates the group with Anna as a member, and she accepts it below.
        val groupId = runBlocking { BabbelApiClient.createGroup("Gänget", listOf(anna), bo.accessToken) }
        val annaService = messaging()
        runBlocking { annaService.acceptConversation(groupId) }
        settle()
        // Her own message (from another device) reloads nothing; Bo's reloads the list once.
        val before = reloads()
        runBlocking {
            // Sent with Anna's own token, as another device of hers would send it.
            BabbelApiClient.sendMessage(groupId, "från mig", accessToken = auth.getCurrentAccessToken()!!)
            BabbelApiClient.sendMessage(groupId, "från Bo", accessToken = bo.accessToken)
        }
        waitUntil { reloads() >= before + 2 }
        settle()
        assertEquals(before + 2, reloads())
        // Only Bo's message counts as unread; Anna's own does not.
        assertEquals(1, annaService.conversation(groupId)!!.unreadCount)
        // Baseline for the membership counter before Bo leaves.
        val changes = annaService.membershipChangeCount.value
        assertEquals(listOf("Bo"), annaService.conversation(groupId)!!.memberNames)
        runBlocking { BabbelApiClient.leaveGroup(groupId, bo.accessToken) }
        waitUntil { annaService.conversation(groupId)?.memberNames == emptyList<String>() }
        // Bo leaving raises the counter by exactly one.
        assertEquals(changes + 1, annaService.membershipChangeCount.value)
    }

    /** Leaving and removing take the member path; leaving with block blocks the other user. */
    @Test fun leaveGroupChoosesItsPathAndLeaveConversationBlocks() {
        val annaService = messaging()
        val carl = runBlocking { BabbelApiClient.signup("carl@test.se", "hemligt1") }
        val groupId = runBlocking { annaService.createGroup("Gänget", listOf(bo.user!!.id, carl.user!!.id))!! }
        // Passing Bo's id removes him, which the request to the member-specific path shows.
        assertTrue(runBlocking { annaService.leaveGroup(groupId, bo.user!!.id) })
        assertTrue("DELETE /v1/conversations/$groupId/members/${bo.user!!.id}" in StandIns.chat.served)
        // Without a user id Anna leaves herself, through the members path with no id.
        assertTrue(runBlocking { annaService.leaveGroup(groupId) })
        assertTrue("DELETE /v1/conversations/$groupId/members" in StandIns.chat.served)
        // After both removals only Carl is left in the group.
        assertEquals(setOf(carl.user!!.id), runBlocking { BabbelApiClient.getGroupMembers(groupId, carl.accessToken) }.map { it.userId }.toSet())

        // getOrCreateDM returns a pair; first is the conversation id.
        val dm = runBlocking { annaService.getOrCreateDM(bo.user!!.id)!!.first }
        assertTrue(runBlocking { annaService.leaveConversation(dm, block = true) })
        // Seen from Bo's side, the direct conversation is marked blocked.
        assertTrue(runBlocking { BabbelApiClient.getOrCreateDM(anna, bo.accessToken) }.isBlocked)
    }

    /** A lost socket reconnects after refreshing the token; an intentional disconnect or a live socket stops it. */
    @Test fun lostSocketReconnectsWithTokenRefreshUnlessDisconnectedOrConnected() {
        var refreshes = 0
        // Counts token refreshes, so the test can check that each reconnect asks for exactly one.
        val socket = socketOf(bo).apply { onNeedsTokenRefresh = { refreshes++ } }
        val first = socket.babbelWebSocket
        // Cancelling the socket from the test side stands in for a lost connection.
        first!!.cancel()
        waitUntil { !socket.babbelConnected }
        // Moving the looper 2000 ms forward lets the scheduled reconnect run.
        advance(2000)
        waitUntil { socket.babbelConnected }
        assertEquals(1, refreshes)
        // The reconnect opened a new socket object instead of reusing the cancelled one.
        assertTrue(socket.babbelWebSocket !== first)

        // The heartbeat's ping is answered, so the socket outlives the pong timeout.
        val second = socket.babbelWebSocket
        // 25 s, then 10 s more, covers the heartbeat's ping and its pong wait; the same socket
        // must still be open.
        advance(25_000)
        settle()
        advance(10_000)
        settle()
        assertTrue(socket.babbelConnected && socket.babbelWebSocket === second)
        // Asking for a reconnect while connected does nothing, so no refresh follows.
        runBlocking { socket.scheduleBabbelReconnect(0) }
        assertEquals(1, refreshes)

        second!!.cancel()
        waitUntil { !socket.babbelConnected }
        // An intentional disconnect during the wait cancels the reconnect.
        socket.intentionallyDisconnected = true
        advance(5000)
        settle()
        assertEquals(1, refreshes)
        assertNull(socket.babbelWebSocket)
        assertFalse(socket.babbelConnected)
    }

    /** Anna's MessagingService, configured and connected as GameScreen does it. */
    private fun messaging() = MessagingService(auth, app).also {
        service = it
        it.configure(auth.getCurrentAccessToken(), anna, "Anna")
        settle()
    }

    /** A direct conversation both have accepted, loaded in Anna's list. */
    private fun acceptedConversation(): String {
        val annaService = messaging()
        val id = runBlocking { annaService.getOrCreateDM(bo.user!!.id)!!.first }
        runBlocking {
            BabbelApiClient.acceptConversation(id, bo.accessToken)
            annaService.loadConversations()
        }
        settle()
        return id
    }

    private fun socketOf(user: BabbelAuthResponse) = RealtimeService().apply {
        // Gives the socket a function that returns the user's token, instead of a fixed token
        // value.
        configure { user.accessToken }
        connect()
        sockets += this
        waitUntil { babbelConnected }
    }

    private fun reloads() = StandIns.chat.served.count { it == "GET /v1/conversations" }

    /** Lets network replies and socket frames reach the main thread. */
    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    /**
     * Moves the main looper's clock, so delayed tasks due within ms run without a real wait.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun any(matcher: androidx.compose.ui.test.SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun has(text: String) = any(hasText(text))
    /**
     * Same polling as the other end-to-end test: Compose is idled before each check, with 20_000
     * as the limit given to waitUntil.
     */
    private fun until(done: () -> Boolean) = waitUntil(20_000) { compose.waitForIdle(); done() }
}
