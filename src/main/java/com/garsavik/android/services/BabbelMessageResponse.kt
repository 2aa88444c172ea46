package com.garsavik.android.services

import kotlinx.serialization.Serializable

/**
 * The new message's id arrives as id or as message_id; the property name is the snake_case key.
 */
@Serializable
data class BabbelMessageResponse(
    val id: String? = null,
    val message_id: String? = null,
)
