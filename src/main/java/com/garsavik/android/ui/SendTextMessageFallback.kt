/*
 * Visible only in this file; each invocation sends the captured text to the captured conversation
 * through the messaging service.
 */
package com.garsavik.android.ui

import com.garsavik.android.services.MessagingService

private class SendTextMessageFallback(
    private val messagingService: MessagingService,
    private val text: String,
    private val conversationId: String
) {
    suspend operator fun invoke() {
        messagingService.sendTextMessage(text, conversationId)
    }
}
