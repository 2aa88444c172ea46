/*
 * Clears the messaging service's current conversation when the Compose disposable effect that
 * returned this result is disposed.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garsavik.android.services.MessagingService

internal class ClearConversationOnDispose(
    private val messagingService: MessagingService
) : DisposableEffectResult {
    override fun dispose() {
        messagingService.clearCurrentConversation()
    }
}
