package com.garsavik.android.services

/**
 * Top-level shortcut for retrying with default delays
 */
suspend fun <T> retrying(
    maxAttempts: Int = 3,
    operation: suspend () -> T
): T {
    // Uses withRetry's defaults: 1000 ms initial delay, capped at 30000 ms.
    return RetryHelper.withRetry(
        maxAttempts = maxAttempts,
        operation = operation
    )
}
