/*
 * Waits half a second, then asks AuthManager whether the trimmed display name is free, stores the
 * answer and clears the checking flag.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.services.AuthManager
import kotlinx.coroutines.delay

internal suspend fun checkDisplayNameAvailability(
    authManager: AuthManager,
    trimmed: String,
    isNameAvailable: MutableState<Boolean>,
    isCheckingName: MutableState<Boolean>
) {
    // Debounce typing before asking the server
    delay(500)
    isNameAvailable.value = authManager.isDisplayNameAvailable(trimmed)
    isCheckingName.value = false
}
