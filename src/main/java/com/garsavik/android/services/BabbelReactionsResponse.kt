package com.garsavik.android.services

import kotlinx.serialization.Serializable

/**
 * Wrapper of the batch reactions reply; reactions has no default.
 */
@Serializable
data class BabbelReactionsResponse(
    val reactions: List<BabbelMessageReaction>
)
