/*
 * Outcome of an update check: either skipped by the throttle, or an optional newer build.
 */
package com.garsavik.android.services

data class OtaCheckResult(
    val skippedForThrottle: Boolean,
    val available: OtaUpdateAvailable?,
)
