/*
 * Decoded reaction toggle result: a success flag and whether the reaction was added.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class ReactionToggleResponse(
    val success: Boolean,
    val added: Boolean,
)
