/*
 * Serializable reaction tally: one emoji on one message, its count and a reacted flag.
 */
package com.garsavik.android.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageReaction(
    @SerialName("message_id") val messageId: String,
    val emoji: String,
    val count: Int,
    @SerialName("user_reacted") val userReacted: Boolean,
)
