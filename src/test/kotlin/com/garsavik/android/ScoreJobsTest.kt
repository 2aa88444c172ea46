package com.garsavik.android

import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.SupabaseService
import com.garsavik.android.standin.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The score jobs: game over panel, high scores, dashboard, about and how-to-play, fun facts. */
@RunWith(RobolectricTestRunner::class)
class ScoreJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        StandIns.start()
        freshDevice(RuntimeEnvironment.getApplication())
        signedOutAtStart()
    }

    @After fun tearDown() = StandIns.stop()

    private val CREATE_ACCOUNT = "Skapa konto för att synas på topplistan"

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()

    /** Signs up through the app's AuthManager, whose session the app then restores. */
    private fun signUp(email: String, name: String): AuthManager = runBlocking {
        AuthManager(RuntimeEnvironment.getApplication()).apply { isLoading.first { !it } }.apply { signUp(email, "hemligt", name) }
    }

    /** Another player, through the app's chat client; returns the access token. */
    private fun rival(name: String): String = runBlocking {
        BabbelApiClient.signup("${name.lowercase()}@example.com", "hemligt")
            .also { BabbelApiClient.updateProfile(it.user!!.id, name, it.accessToken) }.accessToken
    }

    /** One finished game of the token's player, as GameSessionTracker reports it. */
    private fun played(token: String, score: Int, reason: String, left: Int = 0, right: Int = 0) = runBlocking {
        val id = SupabaseService.startGameSession(token)!!
        SupabaseService.endGameSession(id, score, left, right, reason, "test", "android", "robolectric", null, null, null, token)
    }

    /** The page's calls for one game that ends, as the stand-in page makes them. */
    private fun gameOver(controller: ActivityController<MainActivity>, stats: String): GameViewModel {
        val vm = ViewModelProvider(controller.get())[GameViewModel::class.java]
        vm.bridge.onGameStarted()
        vm.bridge.onStats(stats)
        vm.bridge.onGameOver("tooMuchPee", "{}")
        return vm
    }

    /**
     * After game over the panel shows the new best with its badge (measured against the best
     * before this game, whenever its result is saved) and the rank; the unread-messages prompt opens
     * the messages.
     */
    @Test fun gameOverPanelShowsBestAverageAndRank() {
        val rivalen = rival("Rivalen")
        played(rivalen, 5, "tooMuchDamage")
        val token = signUp("panel@example.com", "Panelen").getCurrentAccessToken()!!
        played(token, 2, "tooMuchPee")
        runBlocking {
            val dm = BabbelApiClient.getOrCreateDM(StandIns.chat.userIdForToken(rivalen)!!, token).conversationId
            BabbelApiClient.acceptConversation(dm, rivalen)
            BabbelApiClient.sendMessage(dm, "Revansch?", accessToken = rivalen)
        }
        val controller = launch()
        val auth = ReflectionHelpers.getField<AuthManager>(controller.get(), "authManager")
        val vm = ViewModelProvider(controller.get())[GameViewModel::class.java]
        vm.bridge.onGameStarted()
        // The panel measures against the statistics and ranking from before this game.
        waitUntil { compose.waitForIdle(); "POST /sessions" in StandIns.score.served && auth.statistics.value.highestScore == 2 && auth.leaderboard.value.size == 2 }
        vm.bridge.onStats("""{"score": 3, "leftScore": 1, "rightScore": 2}""")
        vm.bridge.onGameOver("tooMuchPee", "{}")
        waitUntil { shown("#2") && shown("NYTT PB!") && shown("Visa meddelanden") }
        waitUntil { StandIns.score.served.any { it.endsWith("/end") } }
        compose.onNodeWithText("Visa meddelanden").performScrollTo().performClick()
        waitUntil { shown("NYTT PB!") && shown("Revansch?") }
        controller.pause().stop().destroy()
    }

    /** My scores and the leaderboard, refreshed live while open; the close icon closes it. */
    @Test fun highScoresSheetListsAndRefreshesLive() {
        val rival = rival("Utmanaren")
        played(rival, 5, "tooMuchDamage")
        played(signUp("topp@example.com", "Toppen").getCurrentAccessToken()!!, 3, "tooMuchPee")
        val controller = launch()
        waitUntil { shown("Topplista") }
        compose.onNodeWithText("Topplista").performClick()
        waitUntil { shown("3 poäng") }
        assertFalse(shown(CREATE_ACCOUNT))
        compose.onNodeWithText("Topplistan").performClick()
        waitUntil { shown("Utmanaren") && shown("Toppen") }
        played(rival, 9, "tooMuchDamage")
        waitUntil { shown("9") }
        compose.onNodeWithContentDescription("Stäng").performClick()
        waitUntil { !shown("Topplistan") }
        controller.pause().stop().destroy()
    }

    /** Signed out: the high scores sheet asks for an account, and its button opens the sign-in sheet. */
    @Test fun highScoresSheetAsksSignedOutPlayersForAnAccount() {
        val controller = launch()
        waitUntil { shown("Topplista") }
        compose.onNodeWithText("Topplista").performClick()
        compose.onNodeWithText(CREATE_ACCOUNT).performClick()
        waitUntil { shown("E-post") }
        controller.pause().stop().destroy()
    }

    /** The dashboard's recent scores, statistics with deaths by kind, and the profile tab. */
    @Test fun dashboardShowsScoresStatisticsAndProfile() {
        val token = signUp("sida@example.com", "Sidan").getCurrentAccessToken()!!
        played(token, 4, "tooMuchPee", left = 1, right = 3)
        played(token, 8, "floatRide", left = 6, right = 2)
        played(token, 6, "floatStuck", left = 2, right = 4)
        val controller = launch()
        waitUntil { shown("Min sida") }
        compose.onNodeWithText("Min sida").performClick()
        waitUntil { shown("8 poäng") && shown("6 poäng") && shown("4 poäng") }
        compose.onNodeWithText("Statistik").performClick()
        waitUntil { shown("Fast på flotten") }
        val texts = compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Spelade spel"))).onChildren()
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(
            mapOf(
                "Spelade spel" to "3", "Bästa" to "8", "Snitt" to "6", "Totala poäng" to "18", "Poäng vänster" to "9",
                "Poäng höger" to "9", "Död av skada" to "0", "Död av kiss" to "1", "Död av rektorn" to "0", "Fast på flotten" to "2"
            ),
            texts.chunked(2).associate { it[0] to it[1] }
        )
        compose.onNodeWithText("Profil").performClick()
        waitUntil { shown("Logga ut") }
        controller.pause().stop().destroy()
    }

    /** The about sheet shows the page's paragraphs, the how-to-play sheet the mobile controls; each closes. */
    @Test fun aboutAndHowToPlaySheetsOpenAndClose() {
        val controller = launch()
        val vm = ViewModelProvider(controller.get())[GameViewModel::class.java]
        vm.bridge.onStaticContent("""{"aboutParagraphs": ["Ersättningssida för spelet."]}""")
        waitUntil { shown("Om spelet") }
        compose.onNodeWithText("Om spelet").performClick()
        waitUntil { shown("Ersättningssida för spelet.") }
        compose.onNodeWithContentDescription("Stäng").performClick()
        waitUntil { !shown("Ersättningssida för spelet.") }
        compose.onNodeWithText("Så spelar du").performClick()
        waitUntil { shown("Styrning") && compose.onAllNodes(hasText("Svep", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Stäng").performClick()
        waitUntil { !shown("Styrning") }
        controller.pause().stop().destroy()
    }

    /** Fun facts in markdown, a float fact's like toggled at the score service, live float definitions reach the page. */
    @Test fun funFactsLikeAndLiveFloatDefinitions() {
        val userId = signUp("fakta@example.com", "Faktan").currentUser.value!!.id
        val controller = launch()
        waitUntil { shown("Min sida") }
        val vm = gameOver(controller, """{"score": 1}""")
        vm.bridge.onFunFacts("""[{"text": "En **fet** fakta"}, {"floatId": "f1", "description": "Flotten *Ankan*"}]""")
        waitUntil { shown("En fet fakta") && shown("Flotten Ankan") && shown("♥ 0") }
        compose.onNodeWithText("♥ 0").performClick()
        waitUntil { shown("♥ 1") }
        assertEquals(1 to true, vm.likeCache.value["f1"])

        val webView = findView(controller.get().window.decorView, WebView::class.java)!!
        StandIns.score.publishFloats(userId, """[{"id": "f2", "description": "Ny flotte"}]""")
        waitUntil { shadowOf(webView).lastEvaluatedJavascript.orEmpty().let { "setFloatDefinitions" in it && "Ny flotte" in it } }
        controller.pause().stop().destroy()
    }
}
