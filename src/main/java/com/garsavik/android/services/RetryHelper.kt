package com.garsavik.android.services

import com.garsavik.android.models.AppError
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import timber.log.Timber

/**
 * Retry helper with exponential backoff
 */
object RetryHelper {

    /**
     * Execute an operation with exponential backoff retry
     *
     * @param maxAttempts Maximum number of attempts (default: 3)
     * @param initialDelayMs Initial delay in milliseconds (default: 1000ms)
     * @param maxDelayMs Maximum delay cap in milliseconds (default: 30000ms/30s)
     * @param operation The suspend function to execute
     * @return The result of the operation
     * @throws AppError if all attempts fail
     */
    suspend fun <T> withRetry(
        maxAttempts: Int = 3,
        initialDelayMs: Long = 1000,
        maxDelayMs: Long = 30000,
        operation: suspend () -> T
    ): T {
        var lastError: AppError? = null

        for (attempt in 0 until maxAttempts) {
            try {
                return operation()
            } catch (e: AppError) {
                // Check if error is retryable
                if (!e.isRetryable) {
                    Timber.e(e, "Non-retryable error")
                    throw e
                }

                lastError = e
                Timber.w(e, "Attempt ${attempt + 1} failed with retryable error")

                // There is no wait after the last attempt. With defaults, waits are 1000–1300 ms,
                // then 2000–2600 ms.
                if (attempt < maxAttempts - 1) {
                    // Calculate delay with exponential backoff + jitter
                    val baseDelay = min(
                        initialDelayMs * 2.0.pow(attempt).toLong(),
                        maxDelayMs
                    )
                    // Jitter adds 0 to just under 30% of the base delay, so a capped base of 30000
                    // can reach about 39000 ms.
                    val jitter = (baseDelay * (0.3 * Random.nextDouble())).toLong()
                    val delayTime = baseDelay + jitter

                    Timber.d("Retrying in ${delayTime}ms...")
                    delay(delayTime)
                }
            } catch (e: CancellationException) {
                // Cancellation is no failure: it is neither retried nor converted.
                throw e
            } catch (e: Exception) {
                // Convert unknown exceptions to AppError
                val appError = AppError.from(e)
                if (!appError.isRetryable) {
                    Timber.e(e, "Non-retryable exception")
                    throw appError
                }

                lastError = appError
                Timber.w(e, "Attempt ${attempt + 1} failed with retryable exception")

                if (attempt < maxAttempts - 1) {
                    val baseDelay = min(
                        initialDelayMs * 2.0.pow(attempt).toLong(),
                        maxDelayMs
                    )
                    val jitter = (baseDelay * (0.3 * Random.nextDouble())).toLong()

                    delay(baseDelay + jitter)
                }
            }
        }

        Timber.e("All $maxAttempts attempts failed")
        // This is non-null whenever maxAttempts ≥ 1. With 0 or fewer, the loop never runs and this
        // throws NullPointerException.
        throw lastError!!
    }

    /**
     * Simplified retry with minimal parameters
     */
    suspend fun <T> withSingleRetry(
        delayMs: Long = 1000,
        operation: suspend () -> T
    ): T {
        // Two attempts with one wait of delayMs to 1.3 × delayMs between them.
        return withRetry(
            maxAttempts = 2,
            initialDelayMs = delayMs,
            operation = operation
        )
    }
}
