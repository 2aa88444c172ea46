package com.garsavik.android.services

/**
 * Details of a newer build taken from the manifest; the hash may be absent.
 */
data class OtaUpdateAvailable(
    val currentVersionCode: Int,
    val availableVersionCode: Int,
    val availableVersionName: String,
    val apkUrl: String,
    val sha256: String?,
)
