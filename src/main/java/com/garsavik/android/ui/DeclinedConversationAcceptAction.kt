/*
 * Wraps accepting a declined conversation as a no-argument callback. Each invocation launches a
 * coroutine in the given scope, which runs acceptDeclinedConversation with the captured service,
 * conversation, dismiss callback and declined list.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.State
import com.garsavik.android.models.Conversation
import com.garsavik.android.services.MessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeclinedConversationAcceptAction(
    private val scope: CoroutineScope,
    private val messagingService: MessagingService,
    private val conversation: Conversation,
    private val onDismiss: () -> Unit,
    private val declinedConversations: State<List<Conversation>>
) : () -> Unit {

    override fun invoke() {
        // Launching returns at once, so repeated invocations start separate accept calls.
        scope.launch {
            acceptDeclinedConversation(
                messagingService = messagingService,
                conversation = conversation,
                onDismiss = onDismiss,
                declinedConversations = declinedConversations
            )
        }
    }
}
