package com.garsavik.android.services

import kotlinx.serialization.Serializable

/**
 * Wrapper of the message list reply; messages has no default.
 */
@Serializable
data class BabbelMessagesResponse(
    val messages: List<BabbelMessage>
)
