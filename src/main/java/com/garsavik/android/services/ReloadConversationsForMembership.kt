/*
 * Reloads conversations on the service with the same call as the plain reload wrapper.
 */
package com.garsavik.android.services

internal suspend fun reloadConversationsForMembership(service: MessagingService) { service.loadConversations() }
