/*
 * Removes the stored access token, refresh token, user id and user email keys from these
 * preferences.
 */
package com.garsavik.android.services

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearSessionPreferences() {
    remove(AuthManager.ACCESS_TOKEN_KEY)
    remove(AuthManager.REFRESH_TOKEN_KEY)
    remove(AuthManager.USER_ID_KEY)
    remove(AuthManager.USER_EMAIL_KEY)
}
