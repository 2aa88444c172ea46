/*
 * Disposal callback for a Compose effect that unsubscribes from score updates, or does nothing
 * when there is no messaging service.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.garsavik.android.services.MessagingService

internal class DashboardOnDispose(
    private val messagingService: MessagingService?
) : DisposableEffectResult {
    override fun dispose() {
        messagingService?.unsubscribeFromScores()
    }
}
