/*
 * Serializable record pairing a device token with its id, platform and app.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenResponse(
    val id: String,
    val token: String,
    val platform: String,
    val app: String
)
