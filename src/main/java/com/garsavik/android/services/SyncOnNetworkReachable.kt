/*
 * Forwards to the service's syncWhenBackOnline and suspends until that call returns.
 */
package com.garsavik.android.services

internal suspend fun syncOnNetworkReachable(service: MessagingService) { service.syncWhenBackOnline() }
