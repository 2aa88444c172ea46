/*
 * Serializable sticker reference whose id and name may both be null or absent.
 */
package com.garsavik.android.models

import kotlinx.serialization.Serializable

@Serializable
data class StickerData(
    val stickerId: String? = null,
    val name: String? = null
)
