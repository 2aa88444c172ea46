/*
 * Serializable data class holding one message id string, for kotlinx.serialization encoding and
 * decoding.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class MessageIdResponse(
    val messageId: String
)
