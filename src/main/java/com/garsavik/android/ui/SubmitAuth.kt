/*
 * Runs sign-up or sign-in from the form's state holders, turning any AuthError or other exception
 * into errorMessage and clearing isLoading on every exit.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.models.AuthError
import com.garsavik.android.services.AuthManager

internal suspend fun submitAuth(
    authManager: AuthManager,
    isSignUp: MutableState<Boolean>,
    displayName: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    try {
        if (isSignUp.value) {
            val trimmed = displayName.value.trim()
            // A blank name skips the availability check, and because takeIf rejects blank text,
            // signUp then gets null; otherwise the untrimmed value is sent.
            if (trimmed.isNotEmpty()) {
                val available = authManager.isDisplayNameAvailable(trimmed)
                if (!available) {
                    errorMessage.value = "Visningsnamnet är redan taget"
                    isLoading.value = false
                    return
                }
            }
            authManager.signUp(email.value, password.value, displayName.value.takeIf { it.isNotBlank() })
        } else {
            authManager.signIn(email.value, password.value)
        }
    } catch (e: AuthError) {
        // AuthError is caught ahead of Exception so its own userMessage() text is used.
        errorMessage.value = e.userMessage()
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Ett fel uppstod"
    } finally {
        isLoading.value = false
    }
}
