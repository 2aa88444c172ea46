/*
 * Signs out through AuthManager and does nothing beyond that single call.
 */
package com.garsavik.android

import com.garsavik.android.services.AuthManager

internal suspend fun signOutUser(authManager: AuthManager) {
    authManager.signOut()
}
