/*
 * Suspending wrapper that runs the service's loadConversations and waits for it to finish.
 */
package com.garsavik.android.services

internal suspend fun reloadConversations(service: MessagingService) { service.loadConversations() }
