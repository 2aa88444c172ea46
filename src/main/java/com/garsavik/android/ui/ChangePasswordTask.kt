/*
 * Changes the password through AuthManager while updating Compose state that the caller observes.
 * It sets the busy flag and clears the previous result, then either marks success and clears the
 * fields or stores an error message, and clears the busy flag last.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.services.AuthManager

internal suspend fun changePassword(
    authManager: AuthManager,
    isChangingPassword: MutableState<Boolean>,
    passwordError: MutableState<String?>,
    passwordSuccess: MutableState<Boolean>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>
) {
    isChangingPassword.value = true
    passwordError.value = null
    passwordSuccess.value = false
    try {
        authManager.changePassword(currentPassword.value, newPassword.value)
        passwordSuccess.value = true
        // The three fields are cleared only after a successful change, so a failure keeps the
        // user's input.
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
    } catch (e: Exception) {
        passwordError.value = e.message ?: "Kunde inte byta lösenord"
    }
    isChangingPassword.value = false
}
