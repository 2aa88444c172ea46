package com.garsavik.android.models

import kotlinx.serialization.Serializable

/**
 * Stored lowercase (type.name.lowercase()) and read back with valueOf(x.uppercase()).
 */
@Serializable
enum class ConversationType {
    DIRECT,
    GROUP
}
