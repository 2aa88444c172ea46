/*
 * Accepts a declined conversation through the messaging service, then closes the view only if
 * acceptance succeeded.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.State
import com.garsavik.android.models.Conversation
import com.garsavik.android.services.MessagingService

internal suspend fun acceptDeclinedConversation(
    messagingService: MessagingService,
    conversation: Conversation,
    onDismiss: () -> Unit,
    declinedConversations: State<List<Conversation>>
) {
    val accepted = messagingService.acceptConversation(conversation.conversationId)
    // The declined list is read after the suspending call returns; a failed accept keeps the view
    // open.
    if (accepted && declinedConversations.value.isEmpty()) {
        onDismiss()
    }
}
