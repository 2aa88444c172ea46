/*
 * Renders the conversation at the given index as a row. The row is disabled while a score is being
 * sent, and a click passes that row's conversation to the callback.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garsavik.android.models.Conversation

@Composable
internal fun LazyItemScope.ConversationsSectionItem(
    index: Int,
    items: List<Conversation>,
    isSendingScore: Boolean,
    onConversationClick: (Conversation) -> Unit
) {
    val conversation = items[index]
    ConversationRowItem(
        conversation = conversation,
        enabled = !isSendingScore,
        onClick = { onConversationClick(conversation) }
    )
}
