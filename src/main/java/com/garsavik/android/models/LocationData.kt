package com.garsavik.android.models

import kotlinx.serialization.Serializable

/**
 * A geographic position with optional accuracy, timestamp and place name.
 */
@Serializable
data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val timestamp: String? = null,
    val placeName: String? = null,
)
