/*
 * Serializable data class holding one integer count, for kotlinx.serialization encoding and
 * decoding.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class MessageRequestsCountResponse(
    val count: Int
)
