package com.garsavik.android

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.garsavik.android.data.AppDatabase
import com.garsavik.android.models.SyncStatus
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.BabbelAuthResponse
import com.garsavik.android.services.GarsavikFirebaseService
import com.garsavik.android.services.MessagingService
import com.garsavik.android.standin.StandIns
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber

/** The offline, push and update jobs as Anna reaches them from GameScreen; Bo acts through the app's own client. */
@RunWith(RobolectricTestRunner::class)
class OfflinePushUpdateJobsTest {
    /**
     * Uses an empty rule because Robolectric launches the activity, not the rule; the rule still
     * finds and drives the Compose content of that activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        StandIns.start()
        freshDevice(app)
    }

    @After fun tearDown() = StandIns.stop()

    /** A failed send and an offline send stay pending, conversations come from the cache, and both go out when the network returns, as the open chat shows. */
    @Test fun pendingMessagesAreSentWhenTheNetworkReturns() {
        // annaSignedIn = true signs Anna up through AuthManager, so the launched app already has
        // her session; the value kept is Bo's server session.
        val bo = accounts(annaSignedIn = true)
        var controller = launch()
        until { has("Meddelanden") }
        compose.onNodeWithText("Meddelanden").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Bo")
        // After typing "Bo" the search field itself carries that text, so !hasSetTextAction()
        // keeps the matcher from clicking the field instead of the result row.
        val found = hasText("Bo") and hasClickAction() and !hasSetTextAction()
        // Moves the compose clock 100 ms on each poll so delayed work behind the search gets to
        // run before the next check.
        until { compose.mainClock.advanceTimeBy(100); any(found) }
        compose.onNode(found).performClick()
        until { any(hasContentDescription("Skicka")) }
        // single() fails the test unless Bo's list holds exactly one conversation, which is the
        // one just opened.
        val conversationId = runBlocking { BabbelApiClient.getConversations(bo.accessToken, "pending").single().conversationId }
        // The chat has loaded and marked read before the server goes away.
        until { StandIns.chat.served.any { it.endsWith("$conversationId/read") } }

        // The network is up but the server cannot be reached: the send fails.
        val failed = CountDownLatch(1)
        // The tree only watches for the failure log line; planting it before send() makes sure
        // that line is not missed.
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("Failed to send message")) failed.countDown()
            }
        }
        Timber.plant(tree)
        // Saves the real chat URL and points the client at an unreachable local address, so the
        // request fails while the device still reports a working network.
        val chatUrl = System.getProperty("garsavik.chatApiUrl")
        System.setProperty("garsavik.chatApiUrl", "http://127.0.0.1:9/v1")
        send("Först")
        // Waits on the latch rather than the screen, because a failed send looks the same on
        // screen as a pending one.
        until { failed.count == 0L }
        Timber.uproot(tree)
        System.setProperty("garsavik.chatApiUrl", chatUrl)

        // Offline the message is only stored.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With the default network inactive the app counts as offline, so "Sedan" is only stored
        // and no request is attempted.
        connectivity.setDefaultNetworkActive(false)
        send("Sedan")
        until { has("Sedan") }
        // Both texts are in Room as pending, in send order, no matter which path left each of them
        // unsent.
        assertEquals(listOf("Först", "Sedan"), pending(conversationId))

        // Restarted offline, the conversations come from the cache.
        controller.pause().stop().destroy()
        controller = launch()
        until { has("Meddelanden") }
        compose.onNodeWithText("Meddelanden").performClick()
        until { has("Bo") }
        compose.onNode(hasText("Bo") and hasClickAction()).performClick()
        // The service is private to the activity, so reflection reads it to inspect the message
        // statuses directly.
        val messaging = ReflectionHelpers.getField<MessagingService>(controller.get(), "messagingService")
        until { messaging.currentMessages.value.map { it.content to it.syncStatus } == listOf("Först" to SyncStatus.PENDING, "Sedan" to SyncStatus.PENDING) }

        // Turning the network back on is the only trigger here for sending the queued rows.
        connectivity.setDefaultNetworkActive(true)
        // Polls Bo's view of the server until both texts arrive, in their original order.
        until { runBlocking { BabbelApiClient.getMessages(conversationId, 50, bo.accessToken) }.map { it.content } == listOf("Först", "Sedan") }
        until { pending(conversationId).isEmpty() }
        // The open chat shows them as sent.
        until { messaging.currentMessages.value.map { it.content to it.syncStatus } == listOf("Först" to SyncStatus.SYNCED, "Sedan" to SyncStatus.SYNCED) }
        controller.pause().stop().destroy()
    }

    /** The FCM token waits for a session, a push shows a notification and the badge, a tap opens its conversation, sign-out unregisters. */
    @Test fun pushTokenIsRegisteredAndATappedNotificationOpensItsConversation() {
        // Begins this test signed out, so the token delivered below has no session to go with at
        // first.
        signedOutAtStart()
        val bo = accounts(annaSignedIn = false)
        // Logs in on the server only, to get a token for reading Anna's exported device tokens
        // later.
        val anna = runBlocking { BabbelApiClient.login("anna@test.se", "hemligt1") }
        // Grants the notification permission so posting is not blocked on newer API levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var controller = launch()
        val firebase = Robolectric.buildService(GarsavikFirebaseService::class.java).create().get()
        // The token arrives while no one is signed in; the assertion at 130 shows it is registered
        // later, once there is a session.
        firebase.onNewToken("fcm-anna")
        controller.pause().stop().destroy()
        // Signs in through AuthManager while the activity is gone; the relaunch then picks up the
        // session.
        runBlocking { AuthManager(app).signIn("anna@test.se", "hemligt1") }
        controller = launch()
        until { deviceTokens(anna) == listOf("fcm-anna") }

        val conversationId = runBlocking {
            // Anna's token opens the direct conversation with Bo, then Bo accepts it and writes,
            // so the conversation has a message to show when it is opened.
            BabbelApiClient.getOrCreateDM(bo.user!!.id, anna.accessToken).conversationId.also {
                BabbelApiClient.acceptConversation(it, bo.accessToken)
                BabbelApiClient.sendMessage(it, "Hej Anna", accessToken = bo.accessToken)
            }
        }
        // Sends a data-only message; title, body and badge come from its data keys.
        firebase.onMessageReceived(RemoteMessage(bundleOf("conversationId" to conversationId, "title" to "Bo", "body" to "Hej Anna", "badge" to "5")))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() also proves that exactly one notification carries the title "Bo".
        val shown = notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Bo" }
        assertEquals("garsavik_messages", shown.channelId)
        assertEquals("Hej Anna", shown.extras.getString(Notification.EXTRA_TEXT))
        // The badge value "5" from the data becomes the notification's number.
        assertEquals(5, shown.number)
        // The notification kept under the fixed id 999999 carries the same badge count.
        assertEquals(5, notifications.getNotification(999999).number)

        // Delivers the tap's saved intent to the running activity, as a tap would do through
        // onNewIntent.
        controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
        until { has("Hej Anna") && any(hasContentDescription("Tillbaka")) }

        // Signing out must remove the device token on the server, which the empty list confirms.
        signedOutAtStart()
        assertEquals(emptyList<String>(), deviceTokens(anna))
        controller.pause().stop().destroy()
    }

    /** A newer build is offered; install asks for the unknown-sources setting, a bad download shows its message, a good one starts the install; dismiss closes. */
    @Test fun aNewerBuildIsDownloadedCheckedAndInstalled() {
        StandIns.update.versionCode = 2
        StandIns.update.versionName = "2.0"
        // The first start since the install: no check inside the last 15 minutes (the preferences outlive a test).
        app.getSharedPreferences("garsavik_ota_update", 0).edit().clear().commit()
        val controller = launch()
        val activity = shadowOf(controller.get())
        until { has("Ny version 2.0") }
        compose.onNodeWithText("Uppdatera").performClick()
        // Installs from unknown sources are not allowed yet, so the first click only opens that
        // settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = StandIns.update.apk
        // Serving different bytes makes the download fail its checksum against the manifest.
        StandIns.update.apk = "ett annat paket".toByteArray()
        compose.onNodeWithText("Uppdatera").performClick()
        until { has("Kunde inte ladda ner/installera uppdateringen.") }
        // No install intent is started after the failed download.
        assertEquals(null, activity.nextStartedActivity)

        // Puts the original bytes back so the third attempt matches the manifest checksum.
        StandIns.update.apk = apk
        compose.onNodeWithText("Uppdatera").performClick()
        // peekNextStartedActivity waits without consuming the intent, so nextStartedActivity can
        // take it on the next line.
        until { activity.peekNextStartedActivity() != null }
        val install = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent points at the cached APK through the app's FileProvider, not at a
        // file path.
        assertEquals("content://com.garsavik.android.fileprovider/cache/garsavik-update.apk", install.data.toString())
        assertEquals("stand-in APK", File(app.cacheDir, "garsavik-update.apk").readText())
        // The new try dropped the failed one's message.
        until { has("En uppdatering finns att installera.") }

        // "Senare" dismisses the offer, and its banner leaves the screen.
        compose.onNodeWithText("Senare").performClick()
        until { !has("Ny version 2.0") }
        controller.pause().stop().destroy()
    }

    /** Bo, and Anna (signed in on the device, or only on the server); returns Bo's session. */
    private fun accounts(annaSignedIn: Boolean): BabbelAuthResponse = runBlocking {
        // Signed in, Anna goes through AuthManager so the device holds her session; otherwise she
        // exists only on the server, with her display name set through updateProfile.
        if (annaSignedIn) AuthManager(app).signUp("anna@test.se", "hemligt1", "Anna")
        else BabbelApiClient.signup("anna@test.se", "hemligt1").let { BabbelApiClient.updateProfile(it.user!!.id, "Anna", it.accessToken) }
        // also returns Bo's signup response, which becomes the function's result after his display
        // name is set.
        BabbelApiClient.signup("bo@test.se", "hemligt1").also { BabbelApiClient.updateProfile(it.user!!.id, "Bo", it.accessToken) }
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Skicka").performClick()
    }

    /** The texts kept pending in Room for the conversation. */
    private fun pending(conversationId: String) =
        runBlocking { AppDatabase.getInstance(app).messageDao().getPendingMessages() }.filter { it.conversationId == conversationId }.map { it.content }

    /**
     * Reads the exported user data as JSON and collects each deviceTokens entry's token string;
     * the !! operators fail the test if a key is missing.
     */
    private fun deviceTokens(session: BabbelAuthResponse) = runBlocking { BabbelApiClient.exportUserData(session.accessToken) }
        .let { Json.parseToJsonElement(it.decodeToString()).jsonObject["deviceTokens"]!!.jsonArray }
        .map { it.jsonObject["token"]!!.jsonPrimitive.content }

    /**
     * setup() takes the activity through create, start and resume before returning the controller.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
    private fun any(matcher: androidx.compose.ui.test.SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun has(text: String) = any(hasText(text))
    /**
     * Idles Compose before every check so recompositions finish; 20_000 is the limit given to
     * waitUntil.
     */
    private fun until(done: () -> Boolean) = waitUntil(20_000) { compose.waitForIdle(); done() }
}
