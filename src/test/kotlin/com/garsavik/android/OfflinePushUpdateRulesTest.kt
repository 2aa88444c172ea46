package com.garsavik.android

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.core.os.bundleOf
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.garsavik.android.data.AppDatabase
import com.garsavik.android.data.ConversationRepository
import com.garsavik.android.data.MessageEntity
import com.garsavik.android.data.MessageRepository
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.ConversationType
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageType
import com.garsavik.android.models.SyncStatus
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.GarsavikFirebaseService
import com.garsavik.android.services.NetworkMonitor
import com.garsavik.android.services.OtaCheckResult
import com.garsavik.android.services.OtaUpdateAvailable
import com.garsavik.android.services.OtaUpdateManager
import com.garsavik.android.services.PushNotificationManager
import com.garsavik.android.services.PushQueueManager
import com.garsavik.android.services.RetryHelper
import com.garsavik.android.standin.StandIns
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

/** The rules the offline queue, the push messages and the OTA update rest on. */
@RunWith(RobolectricTestRunner::class)
class OfflinePushUpdateRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * In memory, so each test instance starts with empty tables and nothing outlives the test.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val repo = MessageRepository(db.messageDao())

    @Before fun setUp() {
        StandIns.start()
        // Clears the throttle time and the dismissed marker that an earlier test may have left in
        // the OTA preferences.
        app.getSharedPreferences("garsavik_ota_update", 0).edit().clear().commit()
    }

    @After fun tearDown() {
        db.close()
        StandIns.stop()
    }

    /** The repository and the queries spell the statuses alike, so what is written pending is found pending, and synced is not. */
    @Test fun syncStatusSpellingRoundTrips() = runBlocking {
        repo.insertPending("t1", "c1", "u1", "Anna", "Hej", MessageType.TEXT)
        assertEquals(listOf(SyncStatus.PENDING), repo.getPendingMessages().map { it.syncStatus })
        // Marking the row synced removes it from the pending query; setting it pending again adds
        // it back.
        repo.updateSyncStatus("t1", SyncStatus.SYNCED)
        assertEquals(0, repo.getPendingMessages().size)
        repo.updateSyncStatus("t1", SyncStatus.PENDING)
        // Copies the stored row under a new temp id, so the pending query now holds two rows.
        repo.upsert(repo.getByClientTempId("t1")!!.copy(clientTempId = "t2"), "c1")
        assertEquals(listOf("t1", "t2"), repo.getPendingMessages().map { it.clientTempId })
        // markSynced sets both the server id and the synced status on the row found by temp id,
        // and only that row leaves the pending list.
        repo.markSynced("t1", "s1")
        val synced = repo.getByClientTempId("t1")!!
        assertEquals("s1" to SyncStatus.SYNCED, synced.messageId to synced.syncStatus)
        assertEquals(listOf("t2"), repo.getPendingMessages().map { it.clientTempId })
    }

    /** Pending rows go oldest first; synced rows are not sent again; a row that fails stays pending without stopping the rest. */
    @Test fun queueSendsPendingRowsOldestFirst() = runBlocking {
        val (anna, bo, conversationId) = conversation()
        // The rows are inserted out of time order: createdAt 500 is already synced, 1000 and 3000
        // are pending in a real conversation, and 2000 points at a conversation that does not
        // exist.
        db.messageDao().upsertAll(listOf(
            row("sen", conversationId, 3_000, "Sedan"),
            row("borta", "finns-inte", 2_000, "Ingenstans"),
            row("tidig", conversationId, 1_000, "Först"),
            row("skickad", conversationId, 500, "Redan skickad", status = "synced"),
        ))
        PushQueueManager(repo).processQueue(anna)
        // Only the rows at 1000 and 3000 reach the server, in that order; the synced row at 500 is
        // not sent again.
        assertEquals(listOf("Först", "Sedan"), BabbelApiClient.getMessages(conversationId, 50, bo).map { it.content })
        // The row for the missing conversation fails and stays pending, while the row after it in
        // time is still sent.
        assertEquals(listOf("borta"), repo.getPendingMessages().map { it.clientTempId })
    }

    /** A queued message's data keeps only the fields of its type, numbers as numbers; text carries none. */
    @Test fun queuedMessageDataIsReencodedPerType() = runBlocking {
        val (anna, bo, conversationId) = conversation()
        val data = listOf(
            MessageType.STICKER to """{"stickerId":"s1","name":"Öl","x":1}""",
            MessageType.SCORE_CARD to """{"score":12,"leftScore":7.5,"rightScore":"5","gameOverReason":"pee","x":1}""",
            MessageType.LOCATION to """{"latitude":59.3,"longitude":"18.1","placeName":"Stan","x":1}""",
            MessageType.RICH to """{"subtype":"poll","payload":{"q":[1,"två"]},"fallback":"F","x":1}""",
            MessageType.TEXT to """{"x":1}""",
        )
        // Each row's content is its type name, and createdAt 1000 + i keeps the sending order the
        // same as the list order.
        db.messageDao().upsertAll(data.mapIndexed { i, (type, json) -> row("t$i", conversationId, 1_000L + i, type.name, type, json) })
        PushQueueManager(repo).processQueue(anna)
        // Unknown keys such as "x" are dropped, and the string "5" and "18.1" come back as
        // numbers. The score card's 7.5 leftScore is absent, and the text row has no data at all.
        assertEquals(listOf(
            """{"stickerId":"s1","name":"Öl"}""",
            """{"score":12,"rightScore":5,"gameOverReason":"pee"}""",
            """{"latitude":59.3,"longitude":18.1,"placeName":"Stan"}""",
            """{"subtype":"poll","payload":{"q":[1,"två"]},"fallback":"F"}""",
            "null",
        ), BabbelApiClient.getMessages(conversationId, 50, bo).map { it.messageData.toString() })
    }

    /** Times stay as written when several threads fill both caches at once. */
    @Test fun cachedTimesSurviveConcurrentWrites() = runBlocking {
        val conversations = ConversationRepository(db.conversationDao())
        // Each index gives a distinct timestamp string, because the millisecond field is the index
        // itself, 0 to 999.
        val times = (0 until 1000).map { "20%02d-%02d-%02dT%02d:%02d:%02d.%03dZ".format(10 + it % 80, 1 + it % 12, 1 + it % 28, it % 24, it % 60, it * 7 % 60, it) }
        ((1..4).map { t ->
            async(Dispatchers.Default) { conversations.upsertAll(times.mapIndexed { i, time -> Conversation("c$t-$i", type = ConversationType.DIRECT, lastMessageAt = time) }) }
        } + (1..4).map { t ->
            async(Dispatchers.Default) { repo.upsertAll(times.mapIndexed { i, time -> Message("m$t-$i", senderId = "u", senderName = "Bo", messageType = MessageType.TEXT, createdAt = time, clientTempId = "m$t-$i") }, "c$t") }
        }).awaitAll()
        // Maps an id back to the time written for it: "c3-17" gives index 17 and so times[17].
        fun written(id: String) = times[id.substringAfter('-').toInt()]
        val stored = conversations.getAll().map { it.conversationId to it.lastMessageAt } + (1..4).flatMap { t -> repo.getByConversation("c$t").map { it.messageId to it.createdAt } }
        // 4 × 1000 conversations plus 4 × 1000 messages give 8000 rows, so no write was lost or
        // merged.
        assertEquals(8000, stored.size)
        assertEquals(emptyList<Any>(), stored.filter { (id, time) -> time != written(id) })
    }

    /** A coroutine cancelled while its operation runs ends cancelled, and the operation is not retried. */
    @Test fun retryHonoursCancellation() = runBlocking {
        var attempts = 0
        var ended: Throwable? = null
        val started = CompletableDeferred<Unit>()
        val job = launch(Dispatchers.Default) {
            // The operation signals its start, then suspends for 60 s, so the cancellation arrives
            // while the attempt is still running.
            try { RetryHelper.withRetry { attempts++; started.complete(Unit); delay(60_000) } } catch (e: Throwable) { ended = e }
        }
        started.await()
        job.cancelAndJoin()
        assertTrue(ended is CancellationException)
        // One attempt means the cancellation was passed on and not treated as a failure to retry.
        assertEquals(1, attempts)
    }

    /** Losing Wi-Fi after the mobile network came up leaves the app online; losing the last network takes it offline. */
    @Test fun networkMonitorIsOfflineOnlyWithoutAnyNetwork() {
        val monitor = NetworkMonitor(app).apply { start() }
        // The callback is private, so reflection takes it out to feed it network events directly.
        val callback = ReflectionHelpers.getField<ConnectivityManager.NetworkCallback>(monitor, "networkCallback")
        // Two distinct Network objects, with ids 1 and 2, stand for Wi-Fi and the mobile network.
        val (wifi, cellular) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onAvailable(cellular)
        callback.onLost(wifi)
        // One network is still available, so the app stays online.
        assertFalse(monitor.isOffline.value)
        callback.onLost(cellular)
        assertTrue(monitor.isOffline.value)
        monitor.stop()
    }

    /** The notification payload wins over the data keys; without a badge the count is 1 and the app badge is left alone; each notification opens its own conversation. */
    @Test fun pushNotificationsKeepTheirPayloadAndConversation() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Creates the channel first, so the notifications have a channel to be posted on.
        PushNotificationManager.createNotificationChannel(app)
        val service = Robolectric.buildService(GarsavikFirebaseService::class.java).create().get()
        // "gcm.n.e" marks a notification payload, so its "gcm.n.title" and "gcm.n.body" must win
        // over the data keys "title" and "body".
        service.onMessageReceived(RemoteMessage(bundleOf("conversationId" to "c1",
            "gcm.n.e" to "1", "gcm.n.title" to "Bo", "gcm.n.body" to "Hej", "title" to "Data", "body" to "Data")))
        // A data-only message with no badge key.
        service.onMessageReceived(RemoteMessage(bundleOf("conversationId" to "c2", "title" to "Cia", "body" to "Tja")))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(setOf("Bo", "Cia"), shown.keys)
        val bo = shown.getValue("Bo")
        // The notification payload supplies "Hej", and with no badge key the count is 1.
        assertEquals(listOf("Hej", 1), listOf(bo.extras.getString(Notification.EXTRA_TEXT), bo.number))
        // Each notification's tap intent carries its own conversation id, here "c1".
        assertEquals("c1", shadowOf(bo.contentIntent).savedIntent.getStringExtra("conversationId"))
    }

    /** One manifest request in 15 minutes: a check inside the window is skipped, the first after it asks again. */
    @Test fun otaCheckIsThrottledTo15Minutes() = runBlocking {
        StandIns.update.versionCode = 2
        // The first check requests the manifest and finds version 2.
        assertEquals(2, OtaUpdateManager.checkForUpdate(app).available?.availableVersionCode)
        // An immediate second check is inside the 15-minute window, so it returns skipped without
        // asking the server.
        assertEquals(OtaCheckResult(skippedForThrottle = true, available = null), OtaUpdateManager.checkForUpdate(app))
        assertEquals(2, laterCheck()?.availableVersionCode)
        // Only two manifest requests were made: the first check and laterCheck(); the throttled
        // one sent none.
        assertEquals(2, StandIns.update.served.count { it.endsWith("latest.json") })
    }

    /** A dismissed build is not offered again, a newer one is; the marker is dropped once the installed build reaches it. */
    @Test fun dismissedBuildStaysDismissedUntilStale() = runBlocking {
        StandIns.update.versionCode = 2
        // Marks version 2 as dismissed, so a check that finds 2 offers nothing.
        OtaUpdateManager.rememberDismissedUpdate(app, 2)
        assertEquals(null, laterCheck())
        StandIns.update.versionCode = 3
        assertEquals(3, laterCheck()?.availableVersionCode)

        val prefs = app.getSharedPreferences("garsavik_ota_update", 0)
        // With the installed build at 1, the dismissed marker for 2 is still ahead of it and is
        // kept.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 1
        laterCheck()
        assertEquals(2, prefs.getInt("dismissed_available_version_code", -1))
        // Once the installed build reaches 2, the next check removes the marker.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        laterCheck()
        assertFalse(prefs.contains("dismissed_available_version_code"))
    }

    /** The APK is kept only when its SHA-256 matches (case and spaces aside); otherwise it is deleted and the download fails. */
    @Test fun apkWithAnotherSha256IsRejected() = runBlocking {
        StandIns.update.versionCode = 1
        val update = OtaUpdateManager.checkForUpdate(app).available!!
        // The expected hash is passed in upper case with surrounding spaces; the download is still
        // accepted.
        val apk = OtaUpdateManager.downloadApkToCache(app, update.apkUrl, " ${update.sha256!!.uppercase()} ")
        assertEquals("stand-in APK", apk.readText())
        // A 64-character hex digest different from the manifest's makes the download fail.
        val wrong = runCatching { OtaUpdateManager.downloadApkToCache(app, update.apkUrl, "0".repeat(64)) }
        assertEquals("SHA256 mismatch", wrong.exceptionOrNull()?.message)
        // The file kept by the first download is deleted when the later download fails its check.
        assertFalse(apk.exists())
    }

    /** A check 15 minutes after the last one. */
    private suspend fun laterCheck(): OtaUpdateAvailable? {
        val prefs = app.getSharedPreferences("garsavik_ota_update", 0)
        // Moves the stored time back by 15 × 60_000 = 900_000 ms, so this check falls just outside
        // the window.
        prefs.edit().putLong("last_ota_check_at_ms", prefs.getLong("last_ota_check_at_ms", 0) - 15 * 60_000).commit()
        return OtaUpdateManager.checkForUpdate(app).available
    }

    /** Anna's and Bo's access tokens and Anna's direct conversation with Bo. */
    private suspend fun conversation(): Triple<String, String, String> {
        val anna = BabbelApiClient.signup("anna@test.se", "hemligt1")
        val bo = BabbelApiClient.signup("bo@test.se", "hemligt1")
        // getOrCreateDM runs with Anna's token for Bo's id, so the conversation is Anna's direct
        // one with Bo.
        return Triple(anna.accessToken, bo.accessToken, BabbelApiClient.getOrCreateDM(bo.user!!.id, anna.accessToken).conversationId)
    }

    /**
     * The type is stored as its lowercase name and the status as a raw string, which lets tests
     * write exactly the spellings the queries must match.
     */
    private fun row(id: String, conversationId: String, createdAt: Long, content: String, type: MessageType = MessageType.TEXT, data: String? = null, status: String = "pending") =
        MessageEntity(id, null, conversationId, "anna", "Anna", content, type.name.lowercase(), data, createdAt, status)
}
