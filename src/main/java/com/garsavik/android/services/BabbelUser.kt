/*
 * Serializable user record holding id, email and an optional createdAt string.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class BabbelUser(
    val id: String,
    val email: String,
    val createdAt: String? = null,
)
