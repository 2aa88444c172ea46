/*
 * Runs one OTA update check, reporting progress, errors and any found update through Compose state
 * the caller owns.
 */
package com.garsavik.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garsavik.android.services.OtaUpdateAvailable
import com.garsavik.android.services.OtaUpdateManager

internal suspend fun checkForOtaUpdate(
    context: Context,
    otaChecking: MutableState<Boolean>,
    otaError: MutableState<String?>,
    otaUpdate: MutableState<OtaUpdateAvailable?>
) {
    otaChecking.value = true
    otaError.value = null
    try {
        val result = OtaUpdateManager.checkForUpdate(context)
        // A throttled check keeps the update already shown rather than overwriting it.
        if (!result.skippedForThrottle) {
            otaUpdate.value = result.available
        }
    } catch (_: Exception) {
        // On failure any shown update is cleared, while otaError stays null from the reset above.
        otaUpdate.value = null
    } finally {
        otaChecking.value = false
    }
}
