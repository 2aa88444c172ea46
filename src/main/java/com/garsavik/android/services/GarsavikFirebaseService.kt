/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to PushNotificationManager. New
 * tokens are handed on unchanged. Each incoming message is reduced to a title, a body, an optional
 * conversation ID and an optional badge count. These values update the app badge and drive the
 * shown notification.
 */
package com.garsavik.android.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.text.toIntOrNull
import timber.log.Timber

class GarsavikFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("GarsavikFirebaseService: New FCM token received")
        PushNotificationManager.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Timber.d("GarsavikFirebaseService: Message received from ${remoteMessage.from}")

        val data = remoteMessage.data
        val conversationId = data["conversationId"]
        // A missing or non-numeric badge becomes null; for example "3" gives 3, but "x" gives
        // null.
        val badge = data["badge"]?.toIntOrNull()

        // The notification payload wins over the data keys, and fixed default text covers the case
        // where both are absent.
        val title = remoteMessage.notification?.title ?: data["title"] ?: "Garsavik"
        val body = remoteMessage.notification?.body ?: data["body"] ?: "Nytt meddelande"

        Timber.d("GarsavikFirebaseService: title=$title, body=$body, conversationId=$conversationId, badge=$badge")

        // Update badge
        if (badge != null) {
            PushNotificationManager.updateAppBadge(applicationContext, badge)
        }

        // Show notification
        PushNotificationManager.showMessageNotification(
            context = applicationContext,
            title = title,
            body = body,
            conversationId = conversationId,
            badgeCount = badge
        )
    }
}
