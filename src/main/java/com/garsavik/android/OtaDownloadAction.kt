/*
 * Downloads an OTA APK into the cache and starts its install intent, reporting failure through
 * Compose state and clearing the downloading flag.
 */
package com.garsavik.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garsavik.android.services.OtaUpdateAvailable
import com.garsavik.android.services.OtaUpdateManager

import java.io.File

internal fun downloadAndInstallOta(
    context: Context,
    u: OtaUpdateAvailable,
    otaError: MutableState<String?>,
    otaDownloading: MutableState<Boolean>
) {
    try {
        val apk: File = OtaUpdateManager.downloadApkToCache(context, u.apkUrl, u.sha256)
        context.startActivity(OtaUpdateManager.installApkIntent(context, apk))
    } catch (_: Exception) {
        // Any exception from the download or the activity launch becomes one fixed user-facing
        // message.
        otaError.value = "Kunde inte ladda ner/installera uppdateringen."
    } finally {
        otaDownloading.value = false
    }
}
