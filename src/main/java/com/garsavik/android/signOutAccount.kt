/*
 * Suspending helper that signs the current account out through AuthManager.
 */
package com.garsavik.android

import com.garsavik.android.services.AuthManager

internal suspend fun signOutAccount(authManager: AuthManager) {
    authManager.signOut()
}
