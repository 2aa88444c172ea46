/*
 * Compose DisposableEffect result whose dispose unsubscribes from scores; a null messaging service
 * makes dispose do nothing.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garsavik.android.services.MessagingService

class ScoresUnsubscriber(private val messagingService: MessagingService?) : DisposableEffectResult {
    override fun dispose() {
        messagingService?.unsubscribeFromScores()
    }
}
