/*
 * Models authentication failures as a closed set of exceptions, each with a Swedish user-facing
 * text picked per case by userMessage, so one exhaustive when both classifies the error and yields
 * what to display.
 */
package com.garsavik.android.models

/**
 * Auth-specific errors.
 */
sealed class AuthError : Exception() {
    object EmailTaken : AuthError()
    object DisplayNameTaken : AuthError()
    object InvalidCredentials : AuthError()
    object NotAuthenticated : AuthError()
    object JwtExpired : AuthError()
    /**
     * Its constructor message overrides the class-level message getter, so userMessage returns
     * this string unchanged instead of a fixed text.
     */
    data class ServerError(override val message: String) : AuthError()
    object NetworkError : AuthError()
    object Unknown : AuthError()

    /** The user-facing text is also the message, so callers that show e.message show it too. */
    override val message: String? get() = userMessage()

    /** User-facing message */
    fun userMessage(): String =
        when (this) {
            is EmailTaken        -> "E-postadressen är redan registrerad"
            is DisplayNameTaken  -> "Visningsnamnet är redan taget"
            is InvalidCredentials -> "Felaktig e-post eller lösenord"
            is NotAuthenticated  -> "Du är inte inloggad"
            is JwtExpired        -> "Sessionen har gått ut, logga in igen"
            is ServerError       -> message
            is NetworkError      -> "Ingen internetanslutning"
            is Unknown           -> "Ett fel uppstod"
        }
}
