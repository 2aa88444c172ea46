/*
 * Serializable user record where only id is required and JSON created_at fills createdAt.
 */
package com.garsavik.android.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val email: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
