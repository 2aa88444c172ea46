package com.garsavik.android

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garsavik.android.models.GroupMember
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.BabbelAuthResponse
import com.garsavik.android.services.MessagingService
import com.garsavik.android.standin.StandIns
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * The request and group jobs as Anna reaches them from the messages sheet, with Bo and Carl acting on the
 * stand-in chat server through the app's own client.
 */
@RunWith(RobolectricTestRunner::class)
class RequestsGroupsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var anna: String
    private lateinit var auth: AuthManager
    private lateinit var bo: BabbelAuthResponse
    private lateinit var carl: BabbelAuthResponse
    private lateinit var controller: ActivityController<MainActivity>

    @Before fun setUp() {
        StandIns.start()
        freshDevice(app)
        runBlocking {
            auth = AuthManager(app).apply { signUp("anna@test.se", "hemligt1", "Anna") }
            anna = auth.currentUser.value!!.id
            bo = user("bo@test.se", "Bo")
            carl = user("carl@test.se", "Carl")
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        until { has("Meddelanden") }
    }

    @After fun tearDown() {
        controller.pause().stop().destroy()
        StandIns.stop()
    }

    /** Requests with their count, accept, decline, and accepting from the declined list. */
    @Test fun messageRequestsAreAcceptedDeclinedAndAcceptedFromTheDeclinedList() {
        runBlocking {
            BabbelApiClient.getOrCreateDM(anna, bo.accessToken)
            BabbelApiClient.getOrCreateDM(anna, carl.accessToken)
        }
        compose.onNodeWithText("Meddelanden").performClick()
        until { has("Inbjudan från Bo") && has("Inbjudan från Carl") && has("Förfrågningar") && has("2") }
        settled()

        // The newest request comes first: Carl's, then Bo's.
        compose.onAllNodes(hasContentDescription("Godkänn"))[1].performClick()
        until { !has("Inbjudan från Bo") && any(hasText("Bo") and hasClickAction()) }
        settled()
        assertEquals(setOf("Bo"), annas("accepted"))
        compose.onNode(hasContentDescription("Avböj")).performClick()
        until { !has("Förfrågningar") }
        assertEquals(setOf("Carl"), annas("declined"))

        compose.onNodeWithContentDescription("Meny").performClick()
        compose.onNodeWithText("Avböjda").performClick()
        until { has("Carl") && has("Acceptera") }
        compose.onNodeWithText("Acceptera").performClick()
        // None is left, so the declined list closes and Carl stands in the conversation list.
        until { !has("Avböjda") && any(hasText("Carl") and hasClickAction()) }
        assertEquals(setOf("Bo", "Carl"), annas("accepted"))
    }

    /** A direct message from the user search; blocking and unblocking; a blocked answer opens nothing. */
    @Test fun directMessageFromSearchThenBlockAndUnblock() {
        compose.onNodeWithText("Meddelanden").performClick()
        search("Bo")
        compose.onNode(foundUser("Bo")).performClick()
        until { hasDesc("Skicka") && has("Blockera") }

        compose.onNodeWithText("Blockera").performClick()
        until { has("Avblockera") }
        assertTrue(boIsBlocked())
        compose.onNodeWithText("Avblockera").performClick()
        until { has("Blockera") }
        assertFalse(boIsBlocked())

        compose.onNodeWithText("Blockera").performClick()
        until { has("Avblockera") }
        // Reopened from the list, the chat shows the block the server keeps.
        compose.onNodeWithContentDescription("Tillbaka").performClick()
        compose.onNode(foundUser("Bo")).performClick()
        until { has("Avblockera") }
        compose.onNodeWithContentDescription("Tillbaka").performClick()
        // The found user comes before the conversation with him.
        search("Bo", rows = 2)
        compose.onAllNodes(foundUser("Bo"))[0].performClick()
        until { StandIns.chat.served.count { it == "POST /v1/conversations/dm" } == 4 }
        compose.waitForIdle()
        assertFalse(hasDesc("Skicka"))
    }

    /** Create a group from chips, then remove and add a member as admin, and leave it. */
    @Test fun groupIsCreatedManagedAndLeft() {
        compose.onNodeWithText("Meddelanden").performClick()
        compose.onNodeWithContentDescription("Meny").performClick()
        compose.onNodeWithText("Ny grupp").performClick()
        compose.onNodeWithText("Gruppnamn").performTextInput("Gänget")
        listOf("Bo", "Carl").forEach {
            search(it)
            compose.onNode(foundUser(it)).performClick()
            until { any(hasText(it) and hasContentDescription("Remove")) }
        }
        compose.onNodeWithText("Skapa grupp").performClick()
        until { has("Gänget") && hasDesc("Skicka") }
        val group = runBlocking { BabbelApiClient.getConversations(bo.accessToken, "pending") }.single()
        assertEquals("Gänget", group.name)
        runBlocking { listOf(bo, carl).forEach { BabbelApiClient.acceptConversation(group.conversationId, it.accessToken) } }

        compose.onNodeWithContentDescription("Medlemmar").performClick()
        until { has("Anna (du, admin)") && has("Bo") && has("Carl") }
        // Each membership change restarts the sheet's reload: a cancelled one hands back no empty list.
        var reloaded: List<GroupMember>? = null
        val messaging = ReflectionHelpers.getField<MessagingService>(controller.get(), "messagingService")
        runBlocking { launch { cancel(); reloaded = messaging.getGroupMembers(group.conversationId) }.join() }
        assertNull(reloaded)
        compose.onNodeWithText("Bo").performClick()
        until { has("Ta bort medlem?") }
        compose.onNodeWithText("Ta bort").performClick()
        until { !has("Bo") }
        assertEquals(setOf(anna, carl.user!!.id), membersOf(group.conversationId))

        search("Bo")
        compose.onNode(foundUser("Bo")).performClick()
        compose.onNodeWithText("Lägg till (1)").performClick()
        until { membersOf(group.conversationId).size == 3 && has("Bo") }

        compose.onNodeWithText("Lämna grupp").performClick()
        until { has("Lämna grupp?") }
        compose.onNodeWithText("Lämna").performClick()
        until { !has("Gänget") && has("Meddelanden") }
        assertEquals(setOf(bo.user!!.id, carl.user!!.id), membersOf(group.conversationId))
    }

    private suspend fun user(email: String, name: String) =
        BabbelApiClient.signup(email, "hemligt1").also { BabbelApiClient.updateProfile(it.user!!.id, name, it.accessToken) }

    /** The names of Anna's conversations with the given status, as the server keeps them. */
    private fun annas(status: String) =
        runBlocking { BabbelApiClient.getConversations(auth.getCurrentAccessToken()!!, status) }.map { it.name }.toSet()

    private fun boIsBlocked() = runBlocking { BabbelApiClient.getOrCreateDM(anna, bo.accessToken).isBlocked }

    private fun membersOf(conversationId: String) =
        runBlocking { BabbelApiClient.getGroupMembers(conversationId, carl.accessToken) }.map { it.userId }.toSet()

    /** A row of the user search, not the search field that holds the same text. */
    private fun foundUser(name: String) = hasText(name) and hasClickAction() and !hasSetTextAction()

    private fun search(name: String, rows: Int = 1) {
        compose.onNode(hasSetTextAction() and hasText("Sök användare...")).performTextInput(name)
        // The search waits for a pause in typing, on the compose clock.
        until { compose.mainClock.advanceTimeBy(100); compose.onAllNodes(foundUser(name)).fetchSemanticsNodes().size == rows }
    }

    private fun any(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun has(text: String) = any(hasText(text))
    private fun hasDesc(description: String) = any(hasContentDescription(description))

    /** The reloads after the invites and after the accept overlap: waits until all are answered (no request for half a second). */
    private fun settled() {
        var seen = -1
        until { StandIns.chat.served.size.let { now -> (now == seen).also { seen = now; if (!it) Thread.sleep(500) } } }
    }

    private fun until(done: () -> Boolean) = waitUntil(20_000) { compose.waitForIdle(); done() }
}
