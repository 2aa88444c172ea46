/*
 * Waits 1000 ms, then reloads conversations; cancelling the coroutine during the delay skips the
 * reload.
 */
package com.garsavik.android.services

import kotlinx.coroutines.delay

internal suspend fun reloadConversationsDelayed(service: MessagingService) { delay(1000L); service.loadConversations() }
