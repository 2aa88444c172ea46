/*
 * After two seconds, reconnects Supabase unless disconnection was intentional, then restores
 * subscriptions half a second later.
 */
package com.garsavik.android.services

import kotlinx.coroutines.delay

internal suspend fun RealtimeService.connectSupabaseOnFailure() {
    delay(2000L)
    if (intentionallyDisconnected) return

    connectSupabase()

    delay(500L)
    restoreSupabaseSubscriptions()
}
