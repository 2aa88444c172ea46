/*
 * After the given delay, refreshes the token and reconnects Babbel, unless disconnection was
 * intentional or a connection already exists or is underway.
 */
package com.garsavik.android.services

import kotlinx.coroutines.delay

internal suspend fun RealtimeService.scheduleBabbelReconnect(delayMs: Long) {
    delay(delayMs)
    if (intentionallyDisconnected) return
    if (babbelConnected || babbelConnecting) return
    onNeedsTokenRefresh?.invoke()
    connectBabbel()
    // Clears the stored job handle once the reconnect has been attempted.
    babbelReconnectJob = null
}
