/*
 * Fetches one message's reactions by passing a one-element ID list to the list-based loader.
 */
package com.garsavik.android.services

internal suspend fun loadReactionsForMessage(service: MessagingService, messageId: String) { service.loadReactions(listOf(messageId)) }
