/*
 * Suspending wrapper that signs the user out through AuthManager.
 */
package com.garsavik.android.ui

import com.garsavik.android.services.AuthManager

internal suspend fun signOutFromProfile(authManager: AuthManager) {
    authManager.signOut()
}
