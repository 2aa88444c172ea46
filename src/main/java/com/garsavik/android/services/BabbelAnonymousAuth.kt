package com.garsavik.android.services

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Top-level delegate keeps a single DataStore for this file name; two instances on one file
 * conflict.
 */
private val Context.anonymousBabbelDataStore: DataStore<Preferences> by preferencesDataStore(name = "babbel_anonymous_auth")

/**
 * Anonymous Supabase session store for Babbel API calls.
 *
 * Keeps the access token, refresh token and expiry time in a DataStore, refreshing or
 * signing in anonymously when the cached token is missing or about to expire.
 */
object BabbelAnonymousAuth {
    private lateinit var appContext: Context
    private val mutex = Mutex()

    fun configure(context: Context) {
        appContext = context.applicationContext
    }

    suspend fun accessToken(): String {
        // Serialised so concurrent callers reuse one refresh or sign-in instead of each replacing
        // the stored session.
        mutex.withLock {
            ensureConfigured()
            val prefs = appContext.anonymousBabbelDataStore.data.first()
            val token = prefs[ACCESS_TOKEN_KEY]
            // A missing expiry counts as 0, so the token is treated as expired.
            val expiry = prefs[EXPIRES_AT_KEY] ?: 0L
            val now = System.currentTimeMillis() / 1000
            // Refresh a minute early so the token stays valid in flight. With expiry 1000 and now
            // 940, 1000 - 60 is not above 940, so this call refreshes.
            if (token != null && expiry - 60 > now) return token

            val refreshToken = prefs[REFRESH_TOKEN_KEY]
            // A missing or failed refresh falls through to a new anonymous sign-in. A sign-in
            // failure propagates and leaves the store unchanged.
            val session = if (refreshToken != null) {
                refreshSession(refreshToken)
            } else {
                null
            } ?: BabbelApiClient.signInAnonymously()

            saveSession(session)
            return session.accessToken
        }
    }

    /** Returns the cached session's access token, refreshing it when it is about to expire.
     * Never signs in anonymously; returns null if there is no usable session. */
    suspend fun existingAccessToken(): String? {
        mutex.withLock {
            ensureConfigured()
            val prefs = appContext.anonymousBabbelDataStore.data.first()
            val token = prefs[ACCESS_TOKEN_KEY] ?: return null
            val expiry = prefs[EXPIRES_AT_KEY] ?: 0L
            val now = System.currentTimeMillis() / 1000
            if (expiry - 60 > now) return token

            val refreshToken = prefs[REFRESH_TOKEN_KEY]
            val refreshed = if (refreshToken != null) refreshSession(refreshToken) else null
            // A failed refresh leaves the stored session untouched.
            if (refreshed != null) saveSession(refreshed)
            return refreshed?.accessToken
        }
    }

    suspend fun clear() {
        ensureConfigured()
        appContext.anonymousBabbelDataStore.edit {
            it.remove(ACCESS_TOKEN_KEY)
            it.remove(REFRESH_TOKEN_KEY)
            it.remove(EXPIRES_AT_KEY)
        }
    }

    /** Returns null when the refresh request fails for any reason. */
    private suspend fun refreshSession(refreshToken: String): BabbelAuthResponse? {
        return try {
            BabbelApiClient.refreshSupabaseSession(refreshToken)
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun saveSession(session: BabbelAuthResponse) {
        appContext.anonymousBabbelDataStore.edit {
            it[ACCESS_TOKEN_KEY] = session.accessToken
            it[REFRESH_TOKEN_KEY] = session.refreshToken
            // Expiry is stored in epoch seconds from the local clock at save time. A missing
            // expiresIn counts as 3600, so a save at 5000 stores 8600.
            it[EXPIRES_AT_KEY] = (System.currentTimeMillis() / 1000) + (session.expiresIn ?: 3600)
        }
    }

    private fun ensureConfigured() {
        check(::appContext.isInitialized) { "BabbelAnonymousAuth.configure(context) must be called first" }
    }

    internal val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
    internal val REFRESH_TOKEN_KEY = stringPreferencesKey("refresh_token")
    internal val EXPIRES_AT_KEY = longPreferencesKey("expires_at")
}
