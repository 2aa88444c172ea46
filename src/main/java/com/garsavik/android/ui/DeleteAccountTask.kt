/*
 * Deletes the account through AuthManager using the entered password and confirmation text, and
 * reports progress and errors through Compose state.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.services.AuthManager

internal suspend fun deleteAccount(
    authManager: AuthManager,
    onDismiss: () -> Unit,
    isDeletingAccount: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    deletePassword: MutableState<String>,
    deleteConfirmation: MutableState<String>,
    showDeleteDialog: MutableState<Boolean>
) {
    isDeletingAccount.value = true
    deleteError.value = null
    try {
        authManager.deleteAccount(deletePassword.value, deleteConfirmation.value)
        // On success the dialog closes, both inputs are cleared and onDismiss runs. On failure the
        // dialog stays open with deleteError set.
        showDeleteDialog.value = false
        deletePassword.value = ""
        deleteConfirmation.value = ""
        onDismiss()
    } catch (e: Exception) {
        deleteError.value = e.message ?: "Kunde inte radera kontot"
    }
    isDeletingAccount.value = false
}
