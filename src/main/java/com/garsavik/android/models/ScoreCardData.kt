/*
 * Holds a serializable score record with overall, left and right scores.
 */
package com.garsavik.android.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let missing keys decode as null.
 */
@Serializable
data class ScoreCardData(
    val score: Int? = null,
    val leftScore: Int? = null,
    val rightScore: Int? = null,
    val gameOverReason: String? = null,
    val timestamp: String? = null
)
