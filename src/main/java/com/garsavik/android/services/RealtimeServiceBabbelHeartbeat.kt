/*
 * Closes the Babbel socket with code 1000 unless this coroutine is cancelled during the ten-second
 * wait.
 */
package com.garsavik.android.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

internal suspend fun CoroutineScope.checkBabbelHeartbeatTimeout(service: RealtimeService) {
    delay(10_000L)
    // Skips the close if cancelled just as the delay ends.
    if (!isActive) return
    Timber.d("RealtimeService: Heartbeat timeout - no pong received, closing connection")
    service.babbelWebSocket?.close(1000, "Heartbeat timeout")
}
