/*
 * Captures a sticker and a conversation id and sends that sticker to that conversation each time
 * the suspend operator is invoked.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.Sticker
import com.garsavik.android.services.MessagingService

internal class SendStickerMessage(
    private val messagingService: MessagingService,
    private val sticker: Sticker,
    private val conversationId: String
) {
    suspend operator fun invoke() {
        messagingService.sendSticker(sticker, conversationId)
    }
}
