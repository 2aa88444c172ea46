/*
 * Holds text and a conversation id; every invocation of the suspend operator sends that text again
 * through the messaging service.
 */
package com.garsavik.android.ui

import com.garsavik.android.services.MessagingService

internal class SendTextMessageTask(
    private val messagingService: MessagingService,
    private val text: String,
    private val conversationId: String
) {
    suspend operator fun invoke() {
        messagingService.sendTextMessage(text, conversationId)
    }
}
