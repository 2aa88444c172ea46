/*
 * Visible only in this file; toggles the captured emoji on the captured message id, with no
 * sync-status check before the call.
 */
package com.garsavik.android.ui

import com.garsavik.android.services.MessagingService

private class ToggleReactionTask(
    private val messagingService: MessagingService,
    private val messageId: String,
    private val emoji: String
) {
    suspend operator fun invoke() {
        messagingService.toggleReaction(messageId, emoji)
    }
}
