/*
 * Signs the user out, then invokes onDismiss.
 */
package com.garsavik.android.ui

import com.garsavik.android.services.AuthManager

internal suspend fun signOutAndDismiss(
    authManager: AuthManager,
    onDismiss: () -> Unit
) {
    authManager.signOut()
    onDismiss()
}
