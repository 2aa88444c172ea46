/*
 * Waits 500 ms, asks AuthManager whether the trimmed name is free, and stores the answer before
 * clearing isCheckingName.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.services.AuthManager
import kotlinx.coroutines.delay

internal suspend fun checkDisplayName(
    authManager: AuthManager,
    trimmed: String,
    isNameAvailable: MutableState<Boolean?>,
    isCheckingName: MutableState<Boolean>,
) {
    // Debounce typing before asking the server
    delay(500)
    // If the coroutine is cancelled during the delay, neither state changes.
    isNameAvailable.value = authManager.isDisplayNameAvailable(trimmed)
    isCheckingName.value = false
}
