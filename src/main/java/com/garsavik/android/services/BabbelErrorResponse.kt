/*
 * Wraps one error detail under the serialized key error, nesting code and message inside.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class BabbelErrorResponse(
    val error: BabbelErrorDetail
)
