package com.garsavik.android

import androidx.compose.runtime.mutableStateOf
import com.garsavik.android.models.AppError
import com.garsavik.android.models.AuthError
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelAnonymousAuth
import com.garsavik.android.services.BabbelApiClient
import com.garsavik.android.services.BabbelApiError
import com.garsavik.android.services.MessagingService
import com.garsavik.android.standin.StandIns
import com.garsavik.android.ui.changePassword
import com.garsavik.android.ui.deleteAccount
import com.garsavik.android.ui.saveDisplayName
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the account jobs rest on: error mapping, token refresh, the anonymous session, error texts. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * A getter, so each use fetches the application of the test now running rather than one held
     * from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StandIns.start()
        signedOutAtStart()
    }

    @After fun tearDown() = StandIns.stop()

    /**
     * Returns an AuthManager that has finished loading and then signed up with the given e-mail,
     * always with the password "hemligt".
     */
    private fun signedUp(email: String, displayName: String? = null) = runBlocking {
        AuthManager(app).apply { isLoading.first { !it }; signUp(email, "hemligt", displayName) }
    }

    private fun refreshes() = StandIns.chat.served.count { it == "POST /v1/auth/refresh" }

    @Test fun errorsMapFromStatusAndCode() {
        // AppError: status with body text, then API codes, then thrown exceptions
        assertEquals(AppError.JwtExpired, AppError.fromHTTPStatus(401, "JWT expired"))
        assertEquals(AppError.NotAuthenticated, AppError.fromHTTPStatus(401))
        // A text naming both e-mail and display name maps to EmailTaken, so the e-mail case is
        // expected to win.
        assertEquals(AppError.EmailTaken, AppError.fromHTTPStatus(409, "Email and display name taken"))
        assertEquals(AppError.DisplayNameTaken, AppError.fromHTTPStatus(409, "display name taken"))
        // A 409 with no body text falls through to ServerError, keeping the status and a null
        // message.
        assertEquals(AppError.ServerError(409, null), AppError.fromHTTPStatus(409))
        assertEquals(AppError.Timeout, AppError.fromHTTPStatus(504))
        // 503 and 429 are retryable and 400 is not.
        assertTrue(AppError.fromHTTPStatus(503).isRetryable && AppError.fromHTTPStatus(429).isRetryable)
        assertFalse(AppError.fromHTTPStatus(400).isRetryable)
        assertEquals(AppError.InvalidCredentials, AppError.fromAPIError("INVALID_PASSWORD", null, 403))
        assertEquals(AppError.JwtExpired, AppError.fromAPIError("jwt_expired", null, 401))
        assertEquals(AppError.ServerError(418, "x"), AppError.fromAPIError("TEAPOT", "x", 418))
        assertEquals(AppError.NetworkOffline, AppError.from(UnknownHostException()))
        assertEquals(AppError.Timeout, AppError.from(SocketTimeoutException()))
        // An exception of no known kind maps to Unknown with the generic Swedish text.
        assertEquals(AppError.Unknown("Något gick fel"), AppError.from(RuntimeException()))

        // BabbelApiError from the server's reply, then AuthError from that
        fun api(status: Int, body: String?) = try { BabbelApiClient.handleError(status, body, "/x") } catch (e: BabbelApiError) { e }
        fun error(code: String) = """{"error":{"code":"$code","message":"Från servern"}}"""
        // The same UNAUTHORIZED code maps by status: 401 becomes JwtExpired and 403 becomes
        // Unauthorized.
        assertEquals(BabbelApiError.JwtExpired, api(401, error("UNAUTHORIZED")))
        assertEquals(BabbelApiError.Unauthorized, api(403, error("UNAUTHORIZED")))
        assertEquals(BabbelApiError.JwtExpired, api(401, error("TOKEN_EXPIRED")))
        assertEquals(BabbelApiError.InvalidCredentials, api(403, error("INVALID_PASSWORD")))
        assertEquals(BabbelApiError.DisplayNameTaken, api(409, error("DISPLAY_NAME_TAKEN")))
        // An unknown code keeps the server's own message.
        assertEquals(BabbelApiError.ServerError("Från servern"), api(400, error("SOMETHING_NEW")))
        // With no body, or one that is not JSON, the status alone decides, and fixed English texts
        // fill the message.
        assertEquals(BabbelApiError.JwtExpired, api(401, null))
        assertEquals(BabbelApiError.NotFound("Resource not found"), api(404, "not json"))
        assertEquals(BabbelApiError.ServerError("Request failed with status 500"), api(500, null))
        // Forbidden surfaces to the account screens as an expired session.
        assertEquals(AuthError.JwtExpired, BabbelApiError.Forbidden.toAuthError())
        assertEquals(AuthError.ServerError("User not found"), BabbelApiError.UserNotFound.toAuthError())
        assertEquals("Från servern", BabbelApiError.ServerError("Från servern").toAuthError().userMessage())
    }

    @Test fun expiredTokenIsRefreshedOnceAndAFailedRefreshSignsOut() {
        // With a 1 s lifetime, sleeping 1.1 s leaves the token expired, so updateDisplayName must
        // refresh once and retry.
        StandIns.chat.tokenLifetimeSeconds = 1
        val auth = signedUp("refresh@example.com")
        Thread.sleep(1_100)
        runBlocking { auth.updateDisplayName("Förnyad") }
        assertEquals(1, refreshes())

        // The refreshed token is expired at once too: the retry fails, with no second refresh.
        StandIns.chat.tokenLifetimeSeconds = 0
        Thread.sleep(1_100)
        // With a lifetime of 0 the refreshed token is already expired, and the retry's failure
        // reaches the caller as AuthError.JwtExpired.
        assertThrows(AuthError.JwtExpired::class.java) { runBlocking { auth.updateDisplayName("Igen") } }
        // Two in all: one from the first step and one from this one.
        assertEquals(2, refreshes())

        // A password change elsewhere revokes every token: the refresh fails and messaging signs out.
        StandIns.chat.tokenLifetimeSeconds = 3600
        runBlocking { BabbelApiClient.login("refresh@example.com", "hemligt").let { BabbelApiClient.changePassword("hemligt", "annat1", it.accessToken) } }
        // Loading messages for any id sends the revoked token; the third refresh fails, and the
        // manager ends signed out with no token left.
        runBlocking { MessagingService(auth, app).loadMessages("any") }
        assertEquals(3, refreshes())
        assertFalse(auth.isAuthenticated.value)
        assertEquals(null, auth.getCurrentAccessToken())
    }

    @Test fun anonymousSessionIsKeptUntilNearExpiryThenRefreshedElseSignedInAnew() = runBlocking {
        val first = BabbelAnonymousAuth.accessToken()
        // A second call while the session is still valid returns the same token.
        assertEquals(first, BabbelAnonymousAuth.accessToken())

        // Tokens of 30 s are inside the minute's margin: each call refreshes, the user stays.
        StandIns.chat.tokenLifetimeSeconds = 30
        // Clearing drops the kept session, so the next call signs in anew and gets a 30 s token.
        BabbelAnonymousAuth.clear()
        val short = BabbelAnonymousAuth.accessToken()
        val refreshed = BabbelAnonymousAuth.accessToken()
        assertNotEquals(short, refreshed)
        // The two tokens differ, yet the server maps both to the same user.
        assertEquals(StandIns.chat.userIdForToken(short), StandIns.chat.userIdForToken(refreshed))

        // Once the session is revoked the refresh fails and a new anonymous user signs in.
        BabbelApiClient.logout(refreshed)
        val anew = BabbelAnonymousAuth.accessToken()
        assertNotEquals(StandIns.chat.userIdForToken(refreshed), StandIns.chat.userIdForToken(anew))
        // The fresh anonymous token belongs to a real user on the server.
        assertTrue(StandIns.chat.userIdForToken(anew) != null)
    }

    @Test fun takenNameAndWrongPasswordReachTheUserAsTheirMessage() {
        signedUp("forst@example.com", "Upptagen")
        val auth = signedUp("andra@example.com")
        val nameError = mutableStateOf<String?>(null)
        val passwordError = mutableStateOf<String?>(null)
        val deleteError = mutableStateOf<String?>(null)
        runBlocking {
            // The name is given with surrounding spaces and in lower case, and is still expected
            // to be refused as "Upptagen" taken.
            saveDisplayName(auth, mutableStateOf(false), mutableStateOf(" upptagen "), nameError)
            // A wrong current password, "fel123", is expected to reach the user as the
            // invalid-credentials text.
            changePassword(auth, mutableStateOf(false), passwordError, mutableStateOf(false), mutableStateOf("fel123"), mutableStateOf("nytt12"), mutableStateOf("nytt12"))
            // Deleting with the wrong password is expected to give the same text.
            deleteAccount(auth, {}, mutableStateOf(false), deleteError, mutableStateOf("fel123"), mutableStateOf("RADERA"), mutableStateOf(true))
        }
        assertEquals("Visningsnamnet är redan taget", nameError.value)
        assertEquals("Felaktig e-post eller lösenord", passwordError.value)
        assertEquals("Felaktig e-post eller lösenord", deleteError.value)
    }
}
