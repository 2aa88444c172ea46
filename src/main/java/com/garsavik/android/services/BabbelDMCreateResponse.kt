/*
 * Serializable record holding a conversation id plus flags marking it new or blocked.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class BabbelDMCreateResponse(
    val conversationId: String,
    val isNew: Boolean,
    val isBlocked: Boolean
)
