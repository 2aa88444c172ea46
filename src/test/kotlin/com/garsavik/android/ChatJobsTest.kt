package com.garsavik.android

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garsavik.android.models.SyncStatus
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.BabbelAuthResponse
import com.garsavik.android.services.BabbelMessage
import com.garsavik.android.services.MessagingService
import com.garsavik.android.services.RealtimeService
import com.garsavik.android.standin.StandIns
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * The chat jobs as Anna reaches them from GameScreen, with Bo on the other end of the stand-in chat
 * server acting through the app's own client.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The application context is used for setup before any activity exists.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Bo's signup response, whose access token and user id all of his server calls use.
     */
    private lateinit var bo: BabbelAuthResponse
    private lateinit var controller: ActivityController<MainActivity>

    @Before fun setUp() {
        StandIns.start()
        freshDevice(app)
        // Anna signs up through the app's AuthManager, so the launched activity starts signed in
        // as her. Bo exists only on the server, with "Bo" set as his profile name so the search
        // can find him.
        runBlocking {
            AuthManager(app).signUp("anna@test.se", "hemligt1", "Anna")
            bo = BabbelApiClient.signup("bo@test.se", "hemligt1")
            BabbelApiClient.updateProfile(bo.user!!.id, "Bo", bo.accessToken)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        // "Meddelanden" on screen is taken as the sign that the signed-in game screen is up.
        until { has("Meddelanden") }
    }

    @After fun tearDown() {
        controller.pause().stop().destroy()
        StandIns.stop()
    }

    @Test fun conversationsCountUnreadAndChatLiveWithTypingAndReceipts() {
        val conversationId = openChatWithBo()
        // Bo accepts and subscribes before Anna leaves the chat; the two flags record what his
        // socket receives.
        val boSocket = boRealtime(conversationId)
        var boSawTyping = false
        var boSawRead = false
        boSocket.onTyping = { _, _ -> boSawTyping = true }
        boSocket.onReadUpdate = { _, _, _ -> boSawRead = true }
        compose.onNodeWithContentDescription("Tillbaka").performClick()
        // Opened and left again while its messages load: leaving is no load error.
        val messaging = ReflectionHelpers.getField<MessagingService>(controller.get(), "messagingService")
        // The conversation is opened and left again at once, and the test waits until loading has
        // ended before checking that no load error is shown.
        compose.onNode(hasText("Bo") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Tillbaka").performClick()
        until { !messaging.isLoadingMessages.value }
        assertFalse(has("Kunde inte ladda meddelanden. Försök igen."))
        // More than one "Stäng" can be on screen; the last one closes the messages panel.
        compose.onAllNodesWithText("Stäng").onLast().performClick()

        // Bo writes while Anna plays: the messages button and the conversation count it as unread.
        runBlocking { listOf("Hej Anna", "Är du där?").forEach { BabbelApiClient.sendMessage(conversationId, it, accessToken = bo.accessToken) } }
        // The clickable messages button; its unread count shows as text on the same merged node.
        val badge = hasText("Meddelanden") and hasClickAction()
        until { any(badge and hasText("2")) }
        compose.onNode(badge).performClick()
        // The unread row is matched by name, last message and count together.
        val unreadRow = hasText("Bo") and hasText("Är du där?") and hasText("2")
        until { any(unreadRow) }
        compose.onNode(unreadRow).performClick()
        // boSawRead only turns true once Bo's socket gets the read update Anna's opening of the
        // chat sends.
        until { has("Hej Anna") && has("Är du där?") && boSawRead }

        // Anna types and sends: Bo sees her typing and gets the message.
        compose.onNode(hasSetTextAction()).performTextInput("Hej Bo")
        // Bo must see typing before Anna sends, from the text input alone.
        until { boSawTyping }
        compose.onNodeWithContentDescription("Skicka").performClick()
        until { has("Hej Bo") && boMessages(conversationId).any { it.content == "Hej Bo" } }

        // Bo's typing, read receipt and answer show live.
        boSocket.sendTypingIndicator(conversationId, bo.user!!.id, "Bo")
        until { has("Bo skriver…") }
        runBlocking { BabbelApiClient.markMessagesRead(conversationId, bo.accessToken) }
        // "Läst" is expected once Bo marks the conversation read through the API.
        until { has("Läst") }
        runBlocking { BabbelApiClient.sendMessage(conversationId, "Ses!", accessToken = bo.accessToken) }
        // Bo's new message also clears his typing line.
        until { has("Ses!") && !has("Bo skriver…") }

        // Read in the chat, the counts are gone from the list and the button.
        compose.onNodeWithContentDescription("Tillbaka").performClick()
        // The row now shows "Ses!" without a count of 1 beside it.
        until { any(hasText("Bo") and hasText("Ses!")) && !any(hasText("Ses!") and hasText("1")) }
        compose.onAllNodesWithText("Stäng").onLast().performClick()
        // The button is still there, with neither count left on it.
        until { any(badge) && !any(badge and hasText("2")) && !any(badge and hasText("1")) }
        // Bo's socket is released before the test ends.
        boSocket.release()
    }

    @Test fun stickerPickerSendsAStickerShownAsABubble() {
        val conversationId = openChatWithBo()
        compose.onNodeWithContentDescription("Klistermärken").performClick()
        // The picker is open once the "Vera pussar" sticker is on screen.
        until { hasDesc("Vera pussar") }
        compose.onNodeWithContentDescription("Student dricker").performClick()
        // The sticker described "Student dricker" must reach the server with the stickerId
        // "student_drink" in its payload.
        until { boMessages(conversationId).any { it.messageData?.get("payload")?.jsonObject?.get("stickerId")?.jsonPrimitive?.content == "student_drink" } }
        // The picker closed; the one sticker left on screen is the bubble.
        compose.waitForIdle()
        assertFalse(hasDesc("Vera pussar"))
        compose.onNodeWithContentDescription("Student dricker").assertExists()
    }

    /**
     * Geocoder is shadowed by PlaceGeocoder, so any coordinates resolve to the one fixed address.
     */
    @Test @Config(shadows = [PlaceGeocoder::class])
    fun locationIsAskedForThenSentWithItsPlace() {
        val conversationId = openChatWithBo()
        compose.onNodeWithContentDescription("Dela plats").performClick()
        compose.waitForIdle()
        val activity = controller.get()
        // Only fine location is expected in the permission request the activity made.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The permission is granted on the shadow, then the result is delivered by calling the
        // activity's callback directly with the request's own code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // "Hämtar plats…" shows while the app waits for a fix.
        until { has("Hämtar plats…") }

        val locationManager = app.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled and a fix is simulated, stamped with the current time.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.33258; longitude = 18.0649; accuracy = 5f; time = System.currentTimeMillis()
        })
        // A substring match, since the place name sits inside a longer text.
        until { any(hasText("Drottninggatan 1, Stockholm", substring = true)) }
        compose.onNodeWithText("Skicka").performClick()
        // The bubble shows coordinates with five decimals, so 18.0649 reads "18.06490".
        until { has("📍 Drottninggatan 1, Stockholm") && has("59.33258, 18.06490") }
        // single() also asserts that exactly one message reached the server.
        val sent = boMessages(conversationId).single().messageData!!
        assertEquals("location", sent["subtype"]!!.jsonPrimitive.content)
        assertEquals("Drottninggatan 1, Stockholm", sent["payload"]!!.jsonObject["placeName"]!!.jsonPrimitive.content)
    }

    @Test fun gameOverShareSendsTheScoreCardToAUserFoundInThePicker() {
        val viewModel = ViewModelProvider(controller.get())[GameViewModel::class.java]
        viewModel.bridge.onGameStarted()
        // The stats give a total of 1234, which is 700 left plus 534 right.
        viewModel.bridge.onStats("""{"score":1234,"leftScore":700,"rightScore":534}""")
        viewModel.bridge.onGameOver("pee", "{}")
        until { has("Dela poäng") }
        compose.onNodeWithText("Dela poäng").performScrollTo().performClick()
        until { has("Dela poäng med…") }
        compose.onNode(hasSetTextAction()).performTextInput("Bo")
        // The share picker's search behaves like the main one: the found row needs the clock
        // advanced.
        clickFoundUser("Bo")
        // The score went out and the picker closed.
        until { !has("Dela poäng med…") }
        // Bo has not accepted yet, so the conversation made by sharing is his only pending one.
        val conversationId = runBlocking { BabbelApiClient.getConversations(bo.accessToken, "pending").single().conversationId }
        val card = boMessages(conversationId).single().messageData!!
        assertEquals("score_card", card["subtype"]!!.jsonPrimitive.content)
        assertEquals(1234, card["payload"]!!.jsonObject["score"]!!.jsonPrimitive.content.toInt())

        // Bo's answer brings the panel's messages prompt; the conversation shows the card as a bubble.
        runBlocking {
            // Bo accepts and answers, which is what brings up the messages prompt.
            BabbelApiClient.acceptConversation(conversationId, bo.accessToken)
            BabbelApiClient.sendMessage(conversationId, "Snyggt!", accessToken = bo.accessToken)
        }
        until { has("Visa meddelanden") }
        compose.onNodeWithText("Visa meddelanden").performScrollTo().performClick()
        until { has("Snyggt!") }
        // The conversation row is opened by its last message, matched as a substring.
        compose.onNodeWithText("Snyggt!", substring = true).performClick()
        // The card bubble shows the score as "1234p" with its label.
        until { has("1234p") && has("🎮 Poäng") }
    }

    @Test fun reactionsTogglePerMessageAndUpdateLive() {
        val conversationId = openChatWithBo()
        compose.onNode(hasSetTextAction()).performTextInput("Hej Bo")
        compose.onNodeWithContentDescription("Skicka").performClick()
        // Only a message the server has confirmed opens the reaction picker.
        val messaging = ReflectionHelpers.getField<MessagingService>(controller.get(), "messagingService")
        // Before the long press, the test waits for the sent message to be SYNCED in the service.
        until { messaging.currentMessages.value.any { it.content == "Hej Bo" && it.syncStatus == SyncStatus.SYNCED } }

        // A long press on the bubble opens the reaction picker.
        compose.onNodeWithText("Hej Bo").performTouchInput { longClick() }
        until { has("👍") }
        compose.onNodeWithText("👍").performClick()
        // After a tap the chip reads the emoji with a count of 1.
        until { has("👍 1") }

        // Bo's reaction arrives live.
        val messageId = boMessages(conversationId).single { it.content == "Hej Bo" }.messageId
        runBlocking { BabbelApiClient.toggleReaction(messageId, "🔥", bo.accessToken) }
        until { has("🔥 1") }

        // Tapping her own reaction takes it back.
        compose.onNodeWithText("👍 1").performClick()
        // 👍 is gone while Bo's 🔥 stays.
        until { !has("👍 1") && has("🔥 1") }
    }

    @Test fun messagingErrorShowsInTheSnackbarWithRetryAndClose() {
        compose.onNodeWithText("Meddelanden").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Bo")
        // Bo must already show in the results before his account is deleted, so his row can still
        // be picked afterwards.
        until { compose.mainClock.advanceTimeBy(100); any(foundUser("Bo")) }
        // Bo's account is gone before Anna picks him, so the conversation cannot be made.
        runBlocking { BabbelApiClient.deleteAccount("hemligt1", "RADERA", bo.accessToken) }
        clickFoundUser("Bo")
        // Opening a DM with a deleted user is expected to show "Konversationen hittades inte".
        until { has("Konversationen hittades inte") }
        // "Försök igen" takes the snackbar away.
        compose.onNodeWithText("Försök igen").performClick()
        until { !has("Konversationen hittades inte") }

        // A second attempt shows the error again; this time it is closed with the last "Stäng", as
        // the panel has its own.
        clickFoundUser("Bo")
        until { has("Konversationen hittades inte") }
        compose.onAllNodesWithText("Stäng").onLast().performClick()
        until { !has("Konversationen hittades inte") }
    }

    /** Anna finds Bo through the search and opens their direct conversation; returns its id. */
    private fun openChatWithBo(): String {
        compose.onNodeWithText("Meddelanden").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Bo")
        clickFoundUser("Bo")
        // The chat is open once the send button's description is on screen.
        until { hasDesc("Skicka") }
        // Bo has not accepted, so the DM is his one pending conversation, and single() asserts
        // there is exactly one.
        val conversationId = runBlocking { BabbelApiClient.getConversations(bo.accessToken, "pending").single().conversationId }
        // Loaded, and marked read, before the test acts in it.
        until { StandIns.chat.served.any { it.endsWith("$conversationId/read") } }
        return conversationId
    }

    /** Bo accepts the conversation and listens to it on his own socket. */
    private fun boRealtime(conversationId: String): RealtimeService {
        // Bo accepts before subscribing, so his socket is taken to listen to an accepted
        // conversation.
        runBlocking { BabbelApiClient.acceptConversation(conversationId, bo.accessToken) }
        return RealtimeService().apply {
            // The lambda hands the socket Bo's token whenever it needs one.
            configure { bo.accessToken }
            connect()
            subscribeToConversation(conversationId)
            // connect() returns before the socket is up, so this blocks until babbelConnected is
            // true.
            waitUntil { babbelConnected }
        }
    }

    /**
     * Bo's view of the conversation, up to 50 messages.
     */
    private fun boMessages(conversationId: String): List<BabbelMessage> =
        runBlocking { BabbelApiClient.getMessages(conversationId, 50, bo.accessToken) }

    /** A row of the user search, not the search field that holds the same text. */
    private fun foundUser(name: String) = hasText(name) and hasClickAction() and !hasSetTextAction()

    private fun clickFoundUser(name: String) {
        // The search waits for a pause in typing, on the compose clock.
        until { compose.mainClock.advanceTimeBy(100); any(foundUser(name)) }
        compose.onNode(foundUser(name)).performClick()
    }

    /**
     * Polls for matches without failing when there are none.
     */
    private fun any(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun has(text: String) = any(hasText(text))
    private fun hasDesc(description: String) = any(hasContentDescription(description))

    /**
     * Every check first lets compose settle, so effects of the last action have run; it gives up
     * after 20 s.
     */
    private fun until(done: () -> Boolean) = waitUntil(20_000) { compose.waitForIdle(); done() }
}

/** The device's geocoder: every place is on Drottninggatan in Stockholm. */
@Implements(Geocoder::class)
class PlaceGeocoder {
    /**
     * Ignores the coordinates and maxResults and always returns the one Swedish address on
     * Drottninggatan.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale("sv", "SE")).apply { thoroughfare = "Drottninggatan"; subThoroughfare = "1"; locality = "Stockholm" })
}
