/*
 * Builds an emoji callback for one message that toggles that emoji's reaction through the
 * messaging service in a coroutine launched on the given scope.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.Message
import com.garsavik.android.models.SyncStatus
import com.garsavik.android.services.MessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleReactionAction(
    private val message: Message,
    private val scope: CoroutineScope,
    private val messagingService: MessagingService
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // Messages that are not synced are silently ignored, and no coroutine is launched for
        // them.
        if (message.syncStatus == SyncStatus.SYNCED) {
            scope.launch {
                messagingService.toggleReaction(message.messageId, emoji)
            }
        }
    }
}
