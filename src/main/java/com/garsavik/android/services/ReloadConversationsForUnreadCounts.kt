/*
 * Only calls loadConversations on the given service, suspending until it returns.
 */
package com.garsavik.android.services

internal suspend fun reloadConversationsForUnreadCounts(service: MessagingService) { service.loadConversations() }
