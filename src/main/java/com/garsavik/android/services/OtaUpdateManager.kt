/*
 * Checks a JSON manifest for a build newer than the installed one, downloads that APK into the
 * cache with optional SHA-256 verification, and builds the intents that allow and launch the
 * install. SharedPreferences keep two values across calls: the time of the last check, used for
 * throttling, and the last version code the user dismissed. A caller runs checkForUpdate first. If
 * canRequestPackageInstalls is false, it opens unknownSourcesSettingsIntent. It then passes apkUrl
 * and sha256 to downloadApkToCache and hands the returned file to installApkIntent.
 */
package com.garsavik.android.services

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

object OtaUpdateManager {

    private const val PREFS_NAME = "garsavik_ota_update"
    private const val KEY_LAST_OTA_CHECK_AT_MS = "last_ota_check_at_ms"
    private const val KEY_DISMISSED_AVAILABLE_VERSION = "dismissed_available_version_code"
    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    private const val OTA_CHECK_MIN_INTERVAL_MS = 15L * 60 * 1000

    private val http = OkHttpClient()
    /**
     * Manifest fields the decoder does not know are ignored rather than failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Call from UI after the user dismisses the update dialog, so we do not re-prompt for the same build. */
    fun rememberDismissedUpdate(context: Context, dismissedAvailableVersionCode: Int) {
        prefs(context).edit().putInt(KEY_DISMISSED_AVAILABLE_VERSION, dismissedAvailableVersionCode).apply()
    }

    /**
     * A value of -1 means no build has been dismissed.
     */
    private fun getDismissedAvailableVersionCode(context: Context): Int =
        prefs(context).getInt(KEY_DISMISSED_AVAILABLE_VERSION, -1)

    private fun clearStaleDismissedMarker(context: Context, currentVersionCode: Int) {
        val mark = getDismissedAvailableVersionCode(context)
        // Once the installed build reaches the dismissed one, the marker is dropped; with a mark
        // of 42, a current version of 42 or 43 removes it and 41 keeps it.
        if (mark >= 0 && currentVersionCode >= mark) {
            prefs(context).edit().remove(KEY_DISMISSED_AVAILABLE_VERSION).apply()
        }
    }

    fun defaultManifestUrl(): String {
        // The base comes from a JVM system property with a built-in default; trailing slashes are
        // trimmed so exactly one slash joins it to the path.
        val base = System.getProperty("garsavik.updateUrl", "https://updates.example").trimEnd('/')
        return "$base/android/updates/latest.json"
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getCurrentVersionCode(context: Context): Int {
        val pm = context.packageManager
        val pkg = context.packageName
        // API 33 and up use the PackageInfoFlags overload and older levels use the int-flags one;
        // both narrow the long version code to its low 32 bits.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val flags = PackageManager.PackageInfoFlags.of(0L)
            pm.getPackageInfo(pkg, flags).longVersionCode.toInt()
        } else {
            pm.getPackageInfo(pkg, 0).longVersionCode.toInt()
        }
    }

    /**
     * Fetches the manifest and compares it with the installed version code.
     * Throttled to one check per 15 minutes.
     */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    suspend fun checkForUpdate(
        context: Context,
        manifestUrl: String = defaultManifestUrl(),
    ): OtaCheckResult {
        val current = getCurrentVersionCode(context)
        clearStaleDismissedMarker(context, current)
        val now = System.currentTimeMillis()
        val last = prefs(context).getLong(KEY_LAST_OTA_CHECK_AT_MS, 0L)
        // Example: a last check at 1,000,000 ms and now at 1,500,000 gives 500,000 < 900,000, so
        // the check is skipped; a stored 0 means no check has run yet.
        if (last > 0L && now - last < OTA_CHECK_MIN_INTERVAL_MS) {
            return OtaCheckResult(skippedForThrottle = true, available = null)
        }
        // The time is stored before the request, so a failed fetch still starts a new 15-minute
        // window.
        prefs(context).edit().putLong(KEY_LAST_OTA_CHECK_AT_MS, now).apply()

        val request = Request.Builder().url(manifestUrl).get().build()
        val response = http.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return OtaCheckResult(skippedForThrottle = false, available = null)
        }
        val body = response.body?.string() ?: return OtaCheckResult(false, null)
        // A manifest that fails to decode gives a result with no update instead of an exception.
        val manifest = runCatching { json.decodeFromString(OtaUpdateManifest.serializer(), body) }.getOrNull()
            ?: return OtaCheckResult(skippedForThrottle = false, available = null)
        if (manifest.versionCode <= current) {
            return OtaCheckResult(skippedForThrottle = false, available = null)
        }
        val dismissed = getDismissedAvailableVersionCode(context)
        // Only the exact dismissed code is suppressed, so build 43 is offered again after 42 was
        // dismissed.
        if (manifest.versionCode == dismissed) {
            return OtaCheckResult(skippedForThrottle = false, available = null)
        }
        return OtaCheckResult(
            skippedForThrottle = false,
            available = OtaUpdateAvailable(
                currentVersionCode = current,
                availableVersionCode = manifest.versionCode,
                availableVersionName = manifest.versionName,
                apkUrl = manifest.apkUrl,
                sha256 = manifest.sha256,
            ),
        )
    }

    fun canRequestPackageInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun unknownSourcesSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            // Points at this app's own unknown-sources setting; NEW_TASK lets the intent start
            // from a non-activity context.
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /**
     * Downloads APK to cache and returns the file, or throws on hash mismatch.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadApkToCache(
        context: Context,
        apkUrl: String,
        expectedSha256: String? = null,
    ): File {
        val request = Request.Builder().url(apkUrl).get().build()
        val response = http.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            // error throws IllegalStateException carrying the HTTP status.
            error("Download failed: ${response.code}")
        }
        val body = response.body ?: error("Empty body")
        // The file name is fixed, so each download overwrites the previous one.
        val out = File(context.cacheDir, "garsavik-update.apk")
        FileOutputStream(out).use { fos -> body.byteStream().use { it.copyTo(fos) } }
        // A null or blank hash skips verification; otherwise the expected value is trimmed and hex
        // case is ignored, and a mismatching file is deleted before the throw.
        if (!expectedSha256.isNullOrBlank()) {
            val actual = sha256Hex(out)
            if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                out.delete()
                error("SHA256 mismatch")
            }
        }
        return out
    }

    fun installApkIntent(context: Context, apkFile: File): Intent {
        // The authority is the package name plus .fileprovider, and getUriForFile needs a matching
        // FileProvider configuration that covers this file's directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val r = input.read(buffer)
                // Reads in 64 KiB chunks and stops once read returns no bytes.
                if (r <= 0) break
                md.update(buffer, 0, r)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters that match the
        // case-insensitive compare above.
        return md.digest().joinToString(separator = "") { b -> "%02x".format(b) }
    }
}
