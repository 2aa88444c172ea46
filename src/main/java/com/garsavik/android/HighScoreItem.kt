/*
 * Pairs a name with a score; decoding requires both fields.
 */
package com.garsavik.android

import kotlinx.serialization.Serializable

@Serializable
data class HighScoreItem(
    val name: String,
    val score: Int
)
