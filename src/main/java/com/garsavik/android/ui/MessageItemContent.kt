/*
 * Renders the message at a given index of a lazy list. It gets the message's group position from
 * MessagingService, its reactions from the shared reactions state keyed by messageId, and whether
 * the conversation is a group. It then hands these to MessageBubble along with two remembered
 * callbacks.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.garsavik.android.models.Conversation
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageReaction
import com.garsavik.android.services.MessagingService

import kotlinx.coroutines.CoroutineScope

class MessageItemContent(
    private val items: List<Message>,
    private val messagingService: MessagingService,
    private val conversation: Conversation?,
    private val scope: CoroutineScope,
    private val reactions: State<Map<String, List<MessageReaction>>>,
    private val showReactionPicker: MutableState<String?>
) {

    @Composable
    operator fun invoke(
      itemScope: LazyItemScope,
      idx: Int
    ) {
      // idx must be within items, or the lookup throws IndexOutOfBoundsException.
      val message = items[idx]
      val position = messagingService.messageGroupPosition(message, idx)
      // Reading reactions.value here makes this item recompose when the reaction map changes; a
      // message with no entry gets an empty list.
      val reaction = reactions.value[message.messageId] ?: emptyList()
      // A null conversation is treated as not a group.
      val isGroup = conversation?.isGroup == true
      // Callbacks are kept across recompositions until their inputs change.
      val onReactionClick = remember(message) { OpenReactionPicker(message, showReactionPicker) }
      // Keying on scope and messagingService as well means a new scope or service yields a fresh
      // action.
      val onReaction = remember(message, scope, messagingService) {
        ToggleReactionAction(message, scope, messagingService)
      }
      MessageBubble(
        message,
        position,
        isGroup,
        reaction,
        onReactionClick,
        onReaction
      )
    }
  }
