package com.garsavik.android.services

import kotlinx.serialization.Serializable

/** Describes an available update: its version and where to download the APK, with an optional SHA-256 checksum. */
@Serializable
data class OtaUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String? = null,
)
