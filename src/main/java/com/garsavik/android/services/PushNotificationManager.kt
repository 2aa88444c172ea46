package com.garsavik.android.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garsavik.android.MainActivity
import com.garsavik.android.R
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import me.leolin.shortcutbadger.ShortcutBadger
import timber.log.Timber

/**
 * Singleton manager for push notifications.
 *
 * Handles:
 * - FCM token registration with the server
 * - Notification channel creation
 * - Showing message notifications
 * - App badge updates
 */
object PushNotificationManager {

    /**
     * Changing the ID creates a new channel, and user settings made on the old one do not carry
     * over.
     */
    private const val CHANNEL_ID = "garsavik_messages"
    private const val CHANNEL_NAME = "Meddelanden"
    private const val CHANNEL_DESCRIPTION = "Notifikationer för nya meddelanden"

    /** Reserved notification ID for badge-only notification. */
    private const val BADGE_NOTIFICATION_ID = 999999

    /**
     * SupervisorJob keeps one failed registration from cancelling the scope and later launches; IO
     * suits the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Current FCM token
    private var currentToken: String? = null

    // Pending token that needs to be registered
    private var pendingToken: String? = null

    // Token provider for API calls
    private var tokenProvider: (() -> String?)? = null

    /**
     * True after the first successful registration; it goes back to false only after deleteToken
     * succeeds.
     */
    private val _isRegistered = MutableStateFlow(false)
    val isRegistered: StateFlow<Boolean> = _isRegistered.asStateFlow()

    /**
     * Creates the notification channel for messages.
     */
    fun createNotificationChannel(context: Context) {
        // Importance is fixed once the channel exists, so calling again with the same ID does not
        // raise or lower it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = CHANNEL_DESCRIPTION
            enableVibration(true)
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        Timber.d("PushNotificationManager: Notification channel created")
    }

    /**
     * Configure with a token provider for API calls.
     */
    fun configure(tokenProvider: () -> String?) {
        this.tokenProvider = tokenProvider

        // If there's a pending token, try to register it now
        pendingToken?.let { token ->
            scope.launch {
                registerTokenWithServer(token)
            }
        }
    }

    /**
     * Request FCM token from Firebase and register with server.
     */
    suspend fun requestTokenAndRegister() {
        Timber.d("PushNotificationManager: requestTokenAndRegister() called")
        try {
            Timber.d("PushNotificationManager: Requesting FCM token...")
            // await throws when Firebase fails; the catch below logs it and registers nothing.
            val token = FirebaseMessaging.getInstance().token.await()
            // Only the first 20 characters are logged, so the full token never reaches the log.
            Timber.d("PushNotificationManager: Got FCM token: ${token.take(20)}...")
            currentToken = token
            registerTokenWithServer(token)
        } catch (e: Exception) {
            Timber.e(e, "PushNotificationManager: Failed to get FCM token")
        }
    }

    /**
     * Called when a new FCM token is received (via onNewToken).
     */
    fun onNewToken(token: String) {
        Timber.d("PushNotificationManager: New FCM token: ${token.take(20)}...")
        currentToken = token

        // onNewToken is not a suspend function, so registration is launched on the scope.
        scope.launch {
            registerTokenWithServer(token)
        }
    }

    /**
     * Register the given token with the server.
     */
    private suspend fun registerTokenWithServer(token: String) {
        val authToken = tokenProvider?.invoke()
        if (authToken == null) {
            Timber.d("PushNotificationManager: No access token available, storing token for later")
            // The token is kept until configure or reregisterTokenIfNeeded supplies an access
            // token; a later token overwrites an earlier pending one.
            pendingToken = token
            return
        }

        try {
            val response = BabbelApiClient.registerDeviceToken(
                token = token,
                platform = "android",
                app = "garsavik",
                accessToken = authToken
            )
            Timber.d("PushNotificationManager: Token registered with server, id: ${response.id}")
            _isRegistered.value = true
            // Cleared only after a successful server call; on failure the token stays pending for
            // the next configure or reregisterTokenIfNeeded call, as nothing in this object
            // retries on its own.
            pendingToken = null
        } catch (e: Exception) {
            Timber.e(e, "PushNotificationManager: Failed to register token with server")
            // Store for retry
            pendingToken = token
        }
    }

    /**
     * Unregister token from server.
     */
    suspend fun unregisterToken() {
        // With no token or no access token this returns before deleting the FCM token, so local
        // state and isRegistered stay unchanged.
        val token = currentToken ?: return
        val authToken = tokenProvider?.invoke() ?: return

        try {
            BabbelApiClient.unregisterDeviceToken(token, authToken)
            Timber.d("PushNotificationManager: Token unregistered from server")
        } catch (e: Exception) {
            Timber.e(e, "PushNotificationManager: Failed to unregister token from server")
        }

        // Also delete the local FCM token
        try {
            // Runs even when the server call failed, so the device stops receiving pushes either
            // way.
            FirebaseMessaging.getInstance().deleteToken().await()
            Timber.d("PushNotificationManager: FCM token deleted")
            // Local state is reset only when deleteToken succeeds; on failure isRegistered keeps
            // its old value.
            currentToken = null
            pendingToken = null
            _isRegistered.value = false
        } catch (e: Exception) {
            Timber.e(e, "PushNotificationManager: Failed to delete FCM token")
        }
    }

    /**
     * Re-register the current or pending token, if there is one.
     */
    suspend fun reregisterTokenIfNeeded() {
        // The current token wins over a pending one; with neither, nothing is sent.
        val token = currentToken ?: pendingToken ?: return
        registerTokenWithServer(token)
    }

    /**
     * Show a local notification for a new message.
     * The notification cancels itself when tapped.
     */
    fun showMessageNotification(
        context: Context,
        title: String,
        body: String,
        conversationId: String?,
        badgeCount: Int? = null
    ) {
        // Check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.w("PushNotificationManager: POST_NOTIFICATIONS permission not granted")
                return
            }
        }

        // Intent to open the app
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it the intent,
            // rather than stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            conversationId?.let {
                putExtra("conversationId", it)
            }
        }

        // One request code per conversation, so FLAG_UPDATE_CURRENT cannot give an older notification
        // a newer one's conversationId extra.
        val pendingIntent = PendingIntent.getActivity(
            context,
            conversationId?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Use a unique notification ID based on conversation
        val notificationId = conversationId?.hashCode() ?: System.currentTimeMillis().toInt()

        // Build notification
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setNumber(badgeCount ?: 1)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            // Auto-cancel when tapped
            .setAutoCancel(true)
            // Set the content intent for tap action (opens app)
            .setContentIntent(pendingIntent)

        try {
            val notificationManager = NotificationManagerCompat.from(context)
            // notify can still throw SecurityException when the permission is revoked between the
            // check and this call.
            notificationManager.notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            Timber.e(e, "PushNotificationManager: Failed to show notification (permission denied)")
        }
    }

    /**
     * Callback for when user taps a notification.
     */
    var onNotificationTapped: ((conversationId: String?) -> Unit)? = null

    /**
     * Update app badge count.
     * Sets the badge through ShortcutBadger and also posts a silent badge notification.
     * @param context Context
     * @param unreadCount Number of unread messages
     */
    fun updateAppBadge(context: Context, unreadCount: Int) {
        val notificationManager = NotificationManagerCompat.from(context)

        // Try ShortcutBadger first
        try {
            // Zero and negative counts both remove the badge, so an undercount never shows a
            // negative number.
            if (unreadCount <= 0) {
                ShortcutBadger.removeCount(context)
                Timber.d("PushNotificationManager: ShortcutBadger - removed badge")
            } else {
                ShortcutBadger.applyCount(context, unreadCount)
                Timber.d("PushNotificationManager: ShortcutBadger - set badge to $unreadCount")
            }
        } catch (e: Exception) {
            // A launcher without badge support makes ShortcutBadger throw; this is logged and the
            // notification path below still runs.
            Timber.w(e, "PushNotificationManager: ShortcutBadger failed")
        }

        // If count is 0, cancel the badge notification
        if (unreadCount <= 0) {
            notificationManager.cancel(BADGE_NOTIFICATION_ID)
            Timber.d("PushNotificationManager: Cleared badge notification")
            return
        }

        // Check permission for creating notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Timber.w("PushNotificationManager: Cannot update badge - POST_NOTIFICATIONS permission not granted")
                return
            }
        }

        // Intent to open the app to messages
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("openMessages", true)
        }

        // Request code BADGE_NOTIFICATION_ID keeps this PendingIntent apart from the message ones
        // (request code from the conversation), so FLAG_UPDATE_CURRENT here cannot replace their
        // conversationId extra with "openMessages".
        val pendingIntent = PendingIntent.getActivity(
            context,
            BADGE_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Create a badge-only notification (silent, low priority)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Garsavik")
            .setContentText("$unreadCount olästa meddelanden")
            .setNumber(unreadCount)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)
            // Group so multiple badge notifications collapse
            .setGroup("unread_messages")
            .setGroupSummary(true)

        try {
            // The fixed ID makes each call replace the previous badge notification, so there is
            // only ever one.
            notificationManager.notify(BADGE_NOTIFICATION_ID, builder.build())
            Timber.d("PushNotificationManager: Updated badge notification to $unreadCount")
        } catch (e: SecurityException) {
            Timber.e(e, "PushNotificationManager: Failed to update badge (permission denied)")
        }
    }
}
