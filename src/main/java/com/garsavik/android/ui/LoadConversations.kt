/*
 * Suspends while the messaging service loads conversations, adding nothing else.
 */
package com.garsavik.android.ui

import com.garsavik.android.services.MessagingService

internal suspend fun loadConversations(messagingService: MessagingService) {
    messagingService.loadConversations()
}
