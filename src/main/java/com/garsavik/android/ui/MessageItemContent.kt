package com.garsavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garsavik.android.models.Conversation
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageReaction
import com.garsavik.android.services.MessagingService

import kotlinx.coroutines.CoroutineScope

/**
 * Lazy-list item content: draws the message at idx as a MessageBubble with its group position and
 * reactions.
 */
class MessageItemContent(
    private val items: List<Message>,
    private val messagingService: MessagingService,
    private val conversation: Conversation?,
    private val scope: CoroutineScope,
    private val reactions: State<Map<String, List<MessageReaction>>>,
    private val showReactionPicker: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
      itemScope: LazyItemScope,
      idx: Int,
      composer: Composer,
      changed: Int
    ) {
      val message = items[idx]
      val position = messagingService.messageGroupPosition(message, idx)
      // A message with no entry in the reactions map gets an empty list.
      val reaction = reactions.value[message.messageId] ?: emptyList()
      // A null conversation is treated as not a group.
      val isGroup = conversation?.isGroup == true
      // Callbacks are kept across recompositions until their inputs change;
      // the change checks must run before reading the remembered slot.
      val messageChanged = composer.changedInstance(message)
      var onReactionClick = composer.rememberedValue()
      if (messageChanged || onReactionClick === Composer.Empty) {
        onReactionClick = OpenReactionPicker(message, showReactionPicker)
        composer.updateRememberedValue(onReactionClick)
      }
      // Joined with `or`, not `||`, so all three checks run every pass; skipping one would shift
      // the composer's slots.
      val reactionInputsChanged = composer.changedInstance(message) or
        composer.changedInstance(scope) or
        composer.changedInstance(messagingService)
      var onReaction = composer.rememberedValue()
      if (reactionInputsChanged || onReaction === Composer.Empty) {
        onReaction = SendReaction(message, scope, messagingService)
        composer.updateRememberedValue(onReaction)
      }
      MessageBubble(
        message,
        position,
        isGroup,
        reaction,
        onReactionClick as OpenReactionPicker,
        onReaction as SendReaction,
        composer,
        0
      )
    }
  }
