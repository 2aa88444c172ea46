/*
 * Both functions save the trimmed display name through AuthManager and put any failure message
 * into nameError. The first sets isSavingName before the call, and the second only clears it
 * afterwards.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.services.AuthManager

internal suspend fun saveDisplayName(
    authManager: AuthManager,
    isSavingName: MutableState<Boolean>,
    displayName: MutableState<String>,
    nameError: MutableState<String?>
) {
    isSavingName.value = true
    try {
        // Leading and trailing whitespace is removed before saving, so "  ab " is sent as "ab".
        authManager.updateDisplayName(displayName.value.trim())
    } catch (e: Exception) {
        nameError.value = e.message ?: "Kunde inte spara"
    }
    isSavingName.value = false
}

internal suspend fun saveUserDisplayName(
    authManager: AuthManager,
    displayName: MutableState<String>,
    nameError: MutableState<String>,
    isSavingName: MutableState<Boolean>
) {
    try {
        authManager.updateDisplayName(displayName.value.trim())
    } catch (e: Exception) {
        nameError.value = e.message ?: "Kunde inte spara"
    }
    isSavingName.value = false
}
