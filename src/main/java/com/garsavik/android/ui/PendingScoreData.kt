package com.garsavik.android.ui

/**
 * Score data of a finished game, with the optional reason the game ended.
 */
data class PendingScoreData(
    val score: Int,
    val leftScore: Int,
    val rightScore: Int,
    val gameOverReason: String?
)
