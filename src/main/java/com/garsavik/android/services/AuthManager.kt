/*
 * Keeps the email account session. Construction starts a background restore from the auth_session
 * DataStore. Sign-in, sign-up and password change store tokens through saveSession, and sign-out
 * or account deletion wipe them through clearSession, with state published to observers as
 * StateFlows. Calls that need a token go through authorized, which wraps apiCall and, on an
 * expired JWT, runs tryRefreshToken under a mutex and retries once. Score loading and the data
 * export use the same path, and signed-out players get the anonymous token from
 * BabbelAnonymousAuth instead.
 */
package com.garsavik.android.services

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.garsavik.android.models.AuthError
import com.garsavik.android.models.GameScore
import com.garsavik.android.models.GameStatistics
import com.garsavik.android.models.LeaderboardEntry
import com.garsavik.android.models.User
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import timber.log.Timber

/**
 * The signed-in session has its own store, apart from the anonymous one in BabbelAnonymousAuth.
 */
private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_session")

/**
 * Email account session: sign-in, sign-up, tokens, profile tasks and the player's scores.
 *
 * The session is restored from the DataStore at construction; isLoading stays true until then.
 * Failures reach callers as AuthError.
 */
class AuthManager(context: Context) {
    // The application context keeps the manager from holding on to an activity, and it is the
    // receiver of authDataStore.
    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed child from cancelling the scope; here only the init restore
    // is launched on it.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Serialises token refreshes so that concurrent expired calls run their refreshes one after
    // another.
    private val refreshMutex = Mutex()
    // Pretty-printed output, used only for the export file.
    private val exportJson = Json { prettyPrint = true }

    // Written by the IO restore and by callers' coroutines and read by getCurrentAccessToken;
    // volatile makes each write visible to other threads.
    @Volatile
    private var accessToken: String? = null

    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    // Turns false once restoreSession ends, whether or not a session was found, so observers can
    // tell "not restored yet" from "signed out".
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _displayName = MutableStateFlow<String?>(null)
    val displayName: StateFlow<String?> = _displayName.asStateFlow()

    private val _recentScores = MutableStateFlow<List<GameScore>>(emptyList())
    val recentScores: StateFlow<List<GameScore>> = _recentScores.asStateFlow()

    private val _topScores = MutableStateFlow<List<GameScore>>(emptyList())
    val topScores: StateFlow<List<GameScore>> = _topScores.asStateFlow()

    private val _statistics = MutableStateFlow(GameStatistics.empty)
    val statistics: StateFlow<GameStatistics> = _statistics.asStateFlow()

    private val _leaderboard = MutableStateFlow<List<LeaderboardEntry>>(emptyList())
    val leaderboard: StateFlow<List<LeaderboardEntry>> = _leaderboard.asStateFlow()

    init {
        // BabbelAnonymousAuth is configured in the constructor, before any method here calls it.
        BabbelAnonymousAuth.configure(appContext)
        // The restore runs off the caller's thread; until it finishes, isAuthenticated reads false
        // even when a session is stored.
        scope.launch { restoreSession() }
    }

    // MARK: - Session

    fun getCurrentAccessToken(): String? = accessToken

    /** Signed-out players use the anonymous session; null when signed in or when it cannot be had. */
    suspend fun anonymousAccessTokenIfNeeded(): String? {
        // While signed in, the anonymous store is not touched at all.
        if (_isAuthenticated.value) return null
        return try {
            BabbelAnonymousAuth.accessToken()
        } catch (e: Exception) {
            Timber.w(e, "Anonymous token unavailable")
            null
        }
    }

    suspend fun tryRefreshToken(): Boolean = refreshMutex.withLock {
        // The refresh token is read inside the lock, so a caller that waited uses the token saved
        // by the refresh before it. With none stored, the result is false and no request is made.
        val refreshToken = appContext.authDataStore.data.first()[REFRESH_TOKEN_KEY] ?: return@withLock false
        try {
            // Any failure, whether network or a rejected token, yields false and leaves the stored
            // session as it was; the caller decides what follows.
            saveSession(BabbelApiClient.refresh(refreshToken))
            true
        } catch (e: Exception) {
            Timber.e(e, "Token refresh failed")
            false
        }
    }

    private suspend fun restoreSession() {
        try {
            val prefs = appContext.authDataStore.data.first()
            val token = prefs[ACCESS_TOKEN_KEY]
            val userId = prefs[USER_ID_KEY]
            // Both the token and the user id must be present. A store holding only one of them is
            // treated as signed out.
            if (token != null && userId != null) {
                accessToken = token
                // The user is rebuilt from the stored id and email alone.
                _currentUser.value = User(id = userId, email = prefs[USER_EMAIL_KEY])
                _isAuthenticated.value = true
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to restore session")
        }
        // This runs even after a read failure, so isLoading never stays true.
        _isLoading.value = false
        // The profile fetch runs after loading has ended, and its failures are only logged.
        if (_isAuthenticated.value) loadDisplayName()
    }

    private suspend fun saveSession(response: BabbelAuthResponse) {
        val session = response.toAuthResponse()
        // A refresh reply may leave out the user; the known one is kept then.
        val user = session.user ?: _currentUser.value
        // The store is written before the in-memory fields, so isAuthenticated turns true only
        // once the session is on disk.
        appContext.authDataStore.edit { prefs ->
            prefs[ACCESS_TOKEN_KEY] = session.accessToken
            prefs[REFRESH_TOKEN_KEY] = session.refreshToken
            // With no user known at all, the previously stored user id and email are left
            // untouched.
            user?.let { prefs[USER_ID_KEY] = it.id }
            user?.email?.let { prefs[USER_EMAIL_KEY] = it }
        }
        accessToken = session.accessToken
        _currentUser.value = user
        _isAuthenticated.value = true
    }

    private suspend fun clearSession() {
        // The store is cleared first. Then every in-memory field goes back to its signed-out
        // value, with isAuthenticated flipped last; the leaderboard is left as it is because it
        // loads for everyone.
        appContext.authDataStore.edit { it.clearSessionPreferences() }
        accessToken = null
        _currentUser.value = null
        _displayName.value = null
        _recentScores.value = emptyList()
        _topScores.value = emptyList()
        _statistics.value = GameStatistics.empty
        _isAuthenticated.value = false
    }

    /** Maps API and network failures to AuthError. */
    private suspend fun <T> apiCall(block: suspend () -> T): T =
        try {
            // Only BabbelApiError and IOException are mapped; any other exception passes through
            // unchanged.
            block()
        } catch (e: BabbelApiError) {
            throw e.toAuthError()
        } catch (e: IOException) {
            throw AuthError.NetworkError
        }

    /** Runs [block] with the access token; an expired token is refreshed once and the block retried. */
    private suspend fun <T> authorized(block: suspend (String) -> T): T = apiCall {
        // With no token, the call fails as NotAuthenticated before any request is made.
        val token = accessToken ?: throw AuthError.NotAuthenticated
        try {
            block(token)
        } catch (e: Exception) {
            // Both the client-side JwtExpiredException and a server BabbelApiError flagged
            // isJwtExpired lead to a refresh; every other error is rethrown for apiCall to map.
            if (e !is JwtExpiredException && !(e is BabbelApiError && e.isJwtExpired)) throw e
            if (!tryRefreshToken()) throw AuthError.JwtExpired
            // The block is retried once, with the token that saveSession just set. An error from
            // this second run is not caught here and reaches the caller through apiCall.
            block(accessToken ?: throw AuthError.NotAuthenticated)
        }
    }

    // MARK: - Sign in / up / out

    suspend fun signIn(email: String, password: String) {
        // saveSession sets the user before loadDisplayName runs, so the profile load can use the
        // new user id.
        apiCall { saveSession(BabbelApiClient.login(email, password)) }
        loadDisplayName()
    }

    suspend fun signUp(email: String, password: String, displayName: String?) {
        apiCall {
            // An anonymous player keeps their games: that account is upgraded instead of a new one.
            val anonymousToken = BabbelAnonymousAuth.existingAccessToken()
            if (anonymousToken != null) {
                saveSession(BabbelApiClient.upgradeAnonymous(anonymousToken, email, password, displayName.orEmpty()))
                // The anonymous session is cleared only after the upgraded one is saved, so a
                // failed upgrade leaves it usable. The upgrade call takes the name directly, with
                // null sent as an empty string.
                BabbelAnonymousAuth.clear()
            } else {
                saveSession(BabbelApiClient.signup(email, password))
                // This has to follow saveSession because updateDisplayName needs the user id and
                // token that it sets.
                if (displayName != null) updateDisplayName(displayName)
            }
        }
        loadDisplayName()
    }

    /** Logs out on the server when possible; the local session is cleared either way. */
    suspend fun signOut() {
        // With no token, only the local session is cleared.
        accessToken?.let { token ->
            // While the token still authorises it, so pushes stop reaching this device.
            PushNotificationManager.unregisterToken()
            try {
                BabbelApiClient.logout(token)
            } catch (e: Exception) {
                Timber.w(e, "Server logout failed")
            }
        }
        clearSession()
    }

    // MARK: - Profile

    /** A failed check counts as available; the server still refuses a taken name on save. */
    suspend fun isDisplayNameAvailable(name: String): Boolean =
        try {
            BabbelApiClient.checkDisplayNameAvailable(name)
        } catch (e: Exception) {
            Timber.w(e, "Display name check failed")
            true
        }

    suspend fun updateDisplayName(name: String) {
        // The name is published locally only after the server accepts it; a failure throws before
        // the assignment below.
        val userId = _currentUser.value?.id ?: throw AuthError.NotAuthenticated
        authorized { token -> BabbelApiClient.updateProfile(userId, name, token) }
        _displayName.value = name
    }

    private suspend fun loadDisplayName() {
        val userId = _currentUser.value?.id ?: return
        try {
            // Going through authorized means an expired token is refreshed here too. Any failure
            // leaves the previous displayName in place.
            _displayName.value = authorized { token -> BabbelApiClient.getProfile(userId, token) }.displayName
        } catch (e: Exception) {
            Timber.w(e, "Failed to load profile")
        }
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        // The server answers with a fresh session, which replaces the stored tokens.
        val session = authorized { token -> BabbelApiClient.changePassword(currentPassword, newPassword, token) }
        saveSession(session)
    }

    suspend fun deleteAccount(password: String, confirmation: String) {
        authorized { token -> BabbelApiClient.deleteAccount(password, confirmation, token) }
        // The local session is cleared only after the server deletion succeeds, because a failure
        // throws first.
        clearSession()
    }

    /** Writes the account export, scores and statistics as one JSON file in cacheDir, shared through the FileProvider. */
    suspend fun exportMyData(context: Context): Uri {
        val userId = _currentUser.value?.id ?: throw AuthError.NotAuthenticated
        // Both parts are fetched inside authorized, so after a refresh on an expired token the
        // whole fetch block runs again.
        val (account, scores, statistics) = authorized { token -> coroutineScope { exportMyDataParts(token, userId) } }
        val export = buildJsonObject {
            // The account part arrives as bytes, is decoded as UTF-8 text and is parsed, so it is
            // embedded as JSON and not as a quoted string.
            put("account", Json.parseToJsonElement(account.decodeToString()))
            put("scores", exportJson.encodeToJsonElement(scores))
            put("statistics", exportJson.encodeToJsonElement(statistics))
        }
        // Because the file name is fixed, each export overwrites the previous one. The authority
        // has to match a FileProvider declared with that name.
        val file = File(context.cacheDir, "garsavik-data-export.json")
        // The file write runs on the IO dispatcher whatever thread the caller is on.
        withContext(Dispatchers.IO) { file.writeText(exportJson.encodeToString(JsonObject.serializer(), export)) }
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    // MARK: - Scores

    /** Own scores and statistics need a signed-in user; the leaderboard loads for everyone. */
    suspend fun loadScoresAndLeaderboard() {
        // The two try blocks are separate, so a failed score load still lets the leaderboard load,
        // and the other way round.
        try {
            val userId = _currentUser.value?.id
            if (userId != null) {
                // All three results come from one authorized call, and none is published unless
                // the whole call succeeds.
                val (recent, top, stats) = authorized { token -> coroutineScope { loadScoresAndLeaderboard(userId, token) } }
                _recentScores.value = recent
                _topScores.value = top
                _statistics.value = stats
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to load scores")
        }
        try {
            // The current token is passed as it is, which is null when signed out.
            _leaderboard.value = SupabaseService.fetchLeaderboard(accessToken, 100)
        } catch (e: Exception) {
            Timber.e(e, "Failed to load leaderboard")
        }
    }

    companion object {
        /**
         * These key names are what sits on disk; renaming one makes stored sessions look absent.
         */
        internal val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
        internal val REFRESH_TOKEN_KEY = stringPreferencesKey("refresh_token")
        internal val USER_ID_KEY = stringPreferencesKey("user_id")
        internal val USER_EMAIL_KEY = stringPreferencesKey("user_email")
    }
}
