/*
 * Runs a password change through AuthManager and reports the outcome by writing into the caller's
 * Compose state holders.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState

import com.garsavik.android.services.AuthManager

internal suspend fun changeUserPassword(
    authManager: AuthManager,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    passwordSuccess: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    passwordError: MutableState<String>,
    isChangingPassword: MutableState<Boolean>
) {
    try {
        authManager.changePassword(currentPassword.value, newPassword.value)
        passwordSuccess.value = true
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
    } catch (e: Exception) {
        passwordError.value = e.message ?: "Kunde inte byta lösenord"
    }
    // Runs after both the success path and the caught-failure path, so the busy flag is lowered
    // however the change ended.
    isChangingPassword.value = false
}
