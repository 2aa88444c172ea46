package com.garsavik.android.models

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Unified application error.
 *
 * Maps HTTP responses and network failures to typed, localised errors.
 */
sealed class AppError : Exception() {

    // ── Auth ─────────────────────────────────────────────────────────────────

    /** 401 — no valid session */
    object NotAuthenticated : AppError()

    /** Expired session token — re-login required */
    object JwtExpired : AppError()

    /** Wrong username or password */
    object InvalidCredentials : AppError()

    // ── Registration ─────────────────────────────────────────────────────────

    /** 409 — email already registered */
    object EmailTaken : AppError()

    /** 409 — display name already taken */
    object DisplayNameTaken : AppError()

    // ── Authorization ────────────────────────────────────────────────────────

    /** 403 — user lacks permission */
    data class Forbidden(override val message: String?) : AppError()

    // ── Network / HTTP ───────────────────────────────────────────────────────

    /** No internet / transport error */
    object NetworkOffline : AppError()

    /** Server-side or unmapped failure with HTTP code */
    data class ServerError(val statusCode: Int, override val message: String?) : AppError()

    /** 429 — rate limit exceeded */
    object RateLimited : AppError()

    /** SocketTimeoutException / HTTP 408 / HTTP 504 */
    object Timeout : AppError()

    object InvalidResponse : AppError()

    // ── Chat / Messages ──────────────────────────────────────────────────────

    /** Conversation not found (404) */
    object ConversationNotFound : AppError()

    /** Message send failed (wrapped cause) */
    data class MessageSendFailed(val underlying: Throwable?) : AppError()

    /** Message load failed */
    object MessageLoadFailed : AppError()

    // ── Local persistence ────────────────────────────────────────────────────

    data class DatabaseError(val underlying: Throwable) : AppError()

    // ── Catch-all ────────────────────────────────────────────────────────────

    data class Unknown(override val message: String) : AppError()

    // ── Localised user-facing message ────────────────────────────────────────

    fun localizedMessage(): String =
        when (this) {
            is NotAuthenticated     -> "Du är inte inloggad"
            is InvalidCredentials   -> "Felaktigt användarnamn eller lösenord"
            is EmailTaken           -> "E-postadressen används redan"
            is DisplayNameTaken     -> "Användarnamnet är upptaget"
            is JwtExpired           -> "Sessionen har gått ut. Logga in igen."
            is Forbidden            -> message ?: "Du har inte behörighet att göra detta"
            is NetworkOffline       -> "Ingen internetanslutning. Kontrollera din uppkoppling."
            is ServerError          -> if (statusCode >= 500) "Servern är tillfälligt otillgänglig. Försök igen om en stund." else "Något gick fel. Försök igen."
            is RateLimited          -> "För många förfrågningar. Vänta en stund och försök igen."
            is Timeout              -> "Anslutningen tog för lång tid. Kontrollera din uppkoppling."
            is InvalidResponse      -> "Ogiltigt svar från servern"
            is ConversationNotFound -> "Konversationen hittades inte"
            is MessageSendFailed    -> "Kunde inte skicka meddelandet. Försök igen."
            is MessageLoadFailed    -> "Kunde inte ladda meddelanden. Försök igen."
            is DatabaseError        -> "Ett fel uppstod. Försök igen."
            is Unknown              -> message
        }

    /** Whether the error is transient and retry may succeed */
    val isRetryable: Boolean
        get() = when (this) {
            is NetworkOffline, is Timeout    -> true
            is RateLimited                   -> true
            is ServerError                   -> statusCode >= 500
            else                             -> false
        }

    /**
     * These mappers never return null. from() passes an AppError through unchanged, so wrapping an
     * already mapped error keeps its type. A Throwable without a message becomes Unknown with a
     * fixed Swedish fallback text. fromAPIError sends every unrecognised code to ServerError with
     * the given status.
     */
    companion object {
        /**
         * Map an API error code string + HTTP status to an AppError.
         */
        fun fromAPIError(code: String, message: String?, statusCode: Int): AppError =
            when (code) {
                "INVALID_CREDENTIALS",
                "INVALID_PASSWORD"           -> InvalidCredentials
                "EMAIL_TAKEN"               -> EmailTaken
                "DISPLAY_NAME_TAKEN"        -> DisplayNameTaken
                "UNAUTHORIZED",
                "TOKEN_EXPIRED",
                "jwt_expired"               -> JwtExpired
                "FORBIDDEN"                 -> Forbidden(message)
                "NOT_FOUND"                 -> ConversationNotFound
                "RATE_LIMIT_EXCEEDED"       -> RateLimited
                "INTERNAL_ERROR"            -> ServerError(statusCode, message)
                else                        -> ServerError(statusCode, message)
            }

        /**
         * Map a raw HTTP status code and optional body text to an AppError.
         */
        fun fromHTTPStatus(statusCode: Int, message: String? = null): AppError =
            when (statusCode) {
                // Only a body containing the exact, case-sensitive text "JWT expired" yields
                // JwtExpired. Any other 401, including one with no body, means NotAuthenticated.
                401 -> if (message?.contains("JWT expired") == true) JwtExpired else NotAuthenticated
                403 -> Forbidden(message)
                // Every 404 maps to ConversationNotFound, whatever resource the request addressed
                // or the body says.
                404 -> ConversationNotFound
                // Matching ignores case, and "email" is tested first, so a body naming both fields
                // maps to EmailTaken. A 409 with no body or neither word stays a ServerError,
                // which is not retryable because its status is below 500.
                409 -> when {
                    message?.lowercase()?.contains("email") == true        -> EmailTaken
                    message?.lowercase()?.contains("display") == true      -> DisplayNameTaken
                    else                                                   -> ServerError(statusCode, message)
                }
                // Retryable, unlike every other 4xx status.
                429 -> RateLimited
                // Branches are tried in order, so 504 becomes Timeout here before the 500..599
                // range sees it. It stays retryable, but the user gets the timeout message instead
                // of the server one.
                408, 504 -> Timeout
                in 500..599 -> ServerError(statusCode, message)
                else -> ServerError(statusCode, message)
            }

        /**
         * Wrap an arbitrary [Throwable] as an [AppError].
         */
        fun from(error: Throwable): AppError = when (error) {
            is AppError         -> error
            is UnknownHostException,
            is ConnectException       -> NetworkOffline
            is SocketTimeoutException -> Timeout
            else -> Unknown(error.message ?: "Något gick fel")
        }
    }
}
