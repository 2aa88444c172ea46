/*
 * Suspending wrapper that forwards to the service's loadPendingConversations and waits for it to
 * return.
 */
package com.garsavik.android.services

internal suspend fun loadPendingConversations(service: MessagingService) { service.loadPendingConversations() }
