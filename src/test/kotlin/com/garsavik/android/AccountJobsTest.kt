/*
 * Drives MainActivity's account and profile screens end to end under Robolectric, with StandIns
 * started before each test and stopped after it. Each test launches the activity with the launcher
 * intent and finds controls by their Swedish texts through the compose rule. It polls with
 * waitUntil until the screen or a service reaches the state it expects. Server state is arranged
 * and checked straight through BabbelApiClient and AuthManager, and private fields of the activity
 * are read by reflection to watch the chat socket and the signed-in name. Each test destroys its
 * own activity controller at its end.
 */
package com.garsavik.android

import android.content.Intent
import android.net.Uri
import java.io.File
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.MessagingService
import com.garsavik.android.services.RealtimeService
import com.garsavik.android.standin.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The account and profile jobs, as a player reaches them from the game screen. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * An empty compose rule attaches to whatever activity is launched later, so each test builds
     * MainActivity itself through Robolectric rather than the rule owning one.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        // StandIns come up first in every test and are stopped again in tearDown, so each test
        // starts against fresh servers.
        StandIns.start()
        signedOutAtStart()
        forgetFileProviderPaths()
    }

    @After fun tearDown() = StandIns.stop()

    /**
     * True when at least one node carries exactly this text; unlike an assertion it does not fail
     * on zero nodes, so it can be polled inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * setup() runs the activity through create, start and resume, so the returned controller can
     * later be paused, stopped and destroyed.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()

    private fun openProfile() {
        // The "Min sida" button is waited for because it may not be on screen right after launch;
        // the Profil tab is opened from it.
        waitUntil { shown("Min sida") }
        compose.onNodeWithText("Min sida").performClick()
        compose.onNodeWithText("Profil").performClick()
    }

    /** Sign up from the game over panel (a taken name is refused while typing), restart signed in, sign out, sign in. */
    @Test fun signUpFromGameOverSurvivesRestartUntilSignOut() {
        // The server already holds a user named "Tagen", so typing lower-case "tagen" later is
        // expected to be refused as taken.
        runBlocking { BabbelApiClient.signup("tagen@example.com", "hemligt").let { BabbelApiClient.updateProfile(it.user!!.id, "Tagen", it.accessToken) } }
        var controller = launch()
        val vm = ViewModelProvider(controller.get())[GameViewModel::class.java]
        // The bridge is called as the game would call it, a start and then a game over by "damage"
        // with empty stats, to bring up the game over panel with its sign-in button.
        vm.bridge.onGameStarted()
        vm.bridge.onGameOver("damage", "{}")
        waitUntil { shown("Logga in") }
        compose.onNodeWithText("Logga in").performClick()
        compose.onNodeWithText("Inget konto? Skapa ett").performClick()
        compose.onNodeWithText("E-post").performTextInput("ny@example.com")
        compose.onNodeWithText("Lösenord").performTextInput("hemligt")
        compose.onNodeWithText("Namn").performTextInput("tagen")
        // The taken-name message is expected while typing, before any submit, so the test waits up
        // to 5 s on the compose clock for the check to answer.
        compose.waitUntil(5_000) { shown("Visningsnamnet är redan taget") }
        compose.onNodeWithText("Namn").performTextClearance()
        compose.onNodeWithText("Namn").performTextInput("Nykomling")
        compose.waitUntil(5_000) { !shown("Visningsnamnet är redan taget") }
        // Several nodes may read "Skapa konto"; the last clickable one is taken as the submit
        // button.
        compose.onAllNodes(hasText("Skapa konto") and hasClickAction()).onLast().performClick()
        // Signed in means "Min sida" shows and neither of the sheet's two mode links does, so the
        // sheet has closed.
        waitUntil { shown("Min sida") && !shown("Inget konto? Skapa ett") && !shown("Har du redan ett konto? Logga in") }

        controller.pause().stop().destroy()
        // A fresh activity after destroying the old one, so the name and e-mail shown next must
        // come from the session kept across the restart.
        controller = launch()
        openProfile()
        waitUntil { shown("Nykomling") && shown("ny@example.com") }
        // The chat's socket closes at sign-out and opens again at the next sign-in.
        val realtime = ReflectionHelpers.getField<RealtimeService>(ReflectionHelpers.getField<MessagingService>(controller.get(), "messagingService"), "realtime")
        // The socket is reached by reflection through the activity's messagingService field and
        // that service's realtime field; babbelConnected is polled because the connection comes up
        // after sign-in, not during the call.
        waitUntil { realtime.babbelConnected }
        compose.onNodeWithText("Logga ut").performScrollTo().performClick()
        // After sign-out the start screen ("Starta") shows again and the socket has closed.
        waitUntil { !shown("Min sida") && shown("Starta") && !realtime.babbelConnected }

        // Signed in again from the leaderboard's call to make an account, the sheet closes with the profile's name loaded.
        compose.onNodeWithText("Topplista").performClick()
        // A second way into the same sheet; here it is used in its sign-in mode with only e-mail
        // and password.
        compose.onNodeWithText("Skapa konto för att synas på topplistan").performClick()
        compose.onNodeWithText("E-post").performTextInput("ny@example.com")
        compose.onNodeWithText("Lösenord").performTextInput("hemligt")
        // As with "Skapa konto", the last clickable "Logga in" node is taken as the submit button.
        compose.onAllNodes(hasText("Logga in") and hasClickAction()).onLast().performClick()
        waitUntil { !shown("E-post") }
        // The name was never typed on this path, so finding "Nykomling" shows it was loaded from
        // the profile at sign-in.
        assertEquals("Nykomling", ReflectionHelpers.getField<AuthManager>(controller.get(), "authManager").displayName.value)
        waitUntil { realtime.babbelConnected }
        controller.pause().stop().destroy()
    }

    /** Rename, change password, export my data through the share chooser, delete the account. */
    @Test fun profileTabRenamesChangesPasswordAndDeletes() {
        val app = RuntimeEnvironment.getApplication()
        // The account is made by a separate AuthManager before launch; signUp is called only once
        // that manager's isLoading has turned false.
        runBlocking { AuthManager(app).apply { isLoading.first { !it } }.signUp("profil@example.com", "hemligt", "Profilen") }
        val controller = launch()
        openProfile()
        waitUntil { shown("Profilen") }
        // The name field is found by its current value to clear it, and by its label "Namn" once
        // it is empty.
        compose.onNodeWithText("Profilen").performTextClearance()
        compose.onNodeWithText("Namn").performTextInput("Omdöpt")
        compose.onNodeWithText("Spara namn").performScrollTo().performClick()
        // The save is taken as finished once the "Spara namn" button shows as disabled.
        waitUntil { compose.onAllNodes(hasText("Spara namn") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Nuvarande lösenord").performTextInput("hemligt")
        compose.onNodeWithText("Nytt lösenord").performTextInput("nyttlosen")
        compose.onNodeWithText("Bekräfta nytt lösenord").performTextInput("nyttlosen")
        compose.onNodeWithText("Byt lösenord").performScrollTo().performClick()
        waitUntil { shown("Lösenordet är bytt") }
        // A login with the new password straight on the server would throw and fail the test if
        // the change had not reached it.
        runBlocking { BabbelApiClient.login("profil@example.com", "nyttlosen") }

        // The export is a JSON file in the cache, shared through the FileProvider.
        compose.onNodeWithText("Exportera min data").performScrollTo().performClick()
        var chooser: Intent? = null
        // The chooser is started after the click returns, so the compose tree is idled on each
        // round before asking the shadow application for the next started activity.
        waitUntil { compose.waitForIdle(); chooser = shadowOf(app).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the share intent in EXTRA_INTENT; the export's content URI is that
        // inner intent's EXTRA_STREAM.
        val uri = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.garsavik.android.fileprovider", uri.authority)
        // The file is found in the cache directory by the URI's last path segment alone, so the
        // export must lie directly in cacheDir under that name.
        val export = File(app.cacheDir, uri.lastPathSegment!!).readText()
        assertTrue(export, export.contains("profil@example.com") && export.contains("Omdöpt") && export.contains("\"statistics\""))

        compose.onNodeWithText("Radera konto").performScrollTo().performClick()
        compose.onNodeWithText("Lösenord").performTextInput("nyttlosen")
        // Deletion takes the current password, which is now "nyttlosen", and the typed
        // confirmation word "RADERA".
        compose.onNodeWithText("Bekräftelse").performTextInput("RADERA")
        compose.onNodeWithText("Radera").performClick()
        waitUntil { !shown("Min sida") && shown("Starta") }
        // Once the account is gone the same login must throw.
        assertTrue(runCatching { runBlocking { BabbelApiClient.login("profil@example.com", "nyttlosen") } }.isFailure)
        controller.pause().stop().destroy()
    }
}
