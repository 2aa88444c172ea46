/*
 * Serializable error code and message; both fields have no defaults, so both are required.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class BabbelErrorDetail(
    val code: String,
    val message: String
)
