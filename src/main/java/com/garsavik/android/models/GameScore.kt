/*
 * Holds one game's score record, decoded from JSON by kotlinx.serialization with snake_case keys
 * mapped to properties.
 */
package com.garsavik.android.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only gameOverReason has a default, so JSON without it still decodes; every other key must be
 * present.
 */
@Serializable
data class GameScore(
    val id: String,
    val score: Int,
    @SerialName("left_score") val leftScore: Int,
    @SerialName("right_score") val rightScore: Int,
    @SerialName("game_over_reason") val gameOverReason: String? = null,
    @SerialName("created_at") val createdAt: String
)
