/*
 * Defines the closed set of failures the API client throws and converts each one into the app's
 * AuthError. Seven cases are singletons and five are data classes carrying a message. Because the
 * class is sealed, toAuthError's when needs no else, and adding a subtype requires a new branch
 * there before the code compiles.
 */
package com.garsavik.android.services

import com.garsavik.android.models.AuthError

// ---- Error Types ----

sealed class BabbelApiError : Exception() {
    object InvalidCredentials : BabbelApiError()
    object EmailTaken : BabbelApiError()
    object DisplayNameTaken : BabbelApiError()
    object UserNotFound : BabbelApiError()
    object JwtExpired : BabbelApiError()
    object Unauthorized : BabbelApiError()
    object Forbidden : BabbelApiError()
    /**
     * These override Exception's message with a non-null String, while the singletons keep the
     * default null message.
     */
    data class ServerError(override val message: String) : BabbelApiError()
    data class NetworkError(override val message: String) : BabbelApiError()
    data class DecodingError(override val message: String) : BabbelApiError()
    data class InvalidRequest(override val message: String) : BabbelApiError()
    data class NotFound(override val message: String) : BabbelApiError()

    /**
     * Only the JwtExpired singleton matches. Unauthorized and Forbidden do not, even though
     * toAuthError reports both as JwtExpired.
     */
    val isJwtExpired: Boolean get() = this is JwtExpired

    /**
     * Several cases collapse into one: UserNotFound, NotFound, InvalidRequest and DecodingError
     * all become ServerError, and the singleton branches compare by identity.
     */
    fun toAuthError(): AuthError = when (this) {
        InvalidCredentials -> AuthError.InvalidCredentials
        EmailTaken -> AuthError.EmailTaken
        DisplayNameTaken -> AuthError.DisplayNameTaken
        JwtExpired -> AuthError.JwtExpired
        is NetworkError -> AuthError.NetworkError
        is ServerError -> AuthError.ServerError(message)
        UserNotFound -> AuthError.ServerError("User not found")
        Unauthorized, Forbidden -> AuthError.JwtExpired
        is NotFound -> AuthError.ServerError(message)
        is InvalidRequest -> AuthError.ServerError(message)
        is DecodingError -> AuthError.ServerError(message)
    }
}
