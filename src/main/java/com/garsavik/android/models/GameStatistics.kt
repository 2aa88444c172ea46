/*
 * Holds aggregate game statistics and builds them in one of two ways: by folding a list of
 * GameScore records locally, or by copying a server payload field for field. Death counts are
 * tallied by matching gameOverReason strings.
 */
package com.garsavik.android.models

import kotlinx.serialization.Serializable

@Serializable
data class GameStatistics(
    val totalGames: Int = 0,
    val highScore: Int = 0,
    val averageScore: Int = 0,
    val totalPlayTime: Int = 0,
    val totalPoints: Int = 0,

    // Totaal punten per kant
    val totalLeftScore: Int = 0,
    val totalRightScore: Int = 0,

    // Doden per type
    val deathsByDamage: Int = 0,
    val deathsByBladder: Int = 0,
    val deathsByRector: Int = 0,
    val deathsByFloatStuck: Int = 0
) {
    /**
     * Read-only alias for highScore, matching the name the server payload uses for the same value.
     */
    val highestScore: Int get() = highScore

    companion object {
        /**
         * Shared default instance with every count at zero, returned when there are no scores.
         */
        val empty = GameStatistics()

        fun fromScores(scores: List<GameScore>): GameStatistics {
            // The early return keeps average() from running on an empty list, where it would yield
            // NaN.
            if (scores.isEmpty()) return empty
            val totalGames = scores.size
            val highScore = scores.maxOfOrNull { it.score } ?: 0
            // The Double average is truncated toward zero, e.g. scores 3 and 4 average 3.5 and
            // store 3.
            val averageScore = (scores.map { it.score }.average()).toInt()
            val totalPoints = scores.sumOf { it.score }
            val totalLeft = scores.sumOf { it.leftScore }
            val totalRight = scores.sumOf { it.rightScore }
            // A reason matching none of these strings still counts in totalGames but in no death
            // bucket.
            val deathsByDamage = scores.count { it.gameOverReason == "tooMuchDamage" }
            val deathsByBladder = scores.count { it.gameOverReason == "tooMuchPee" }
            val deathsByRector = scores.count { it.gameOverReason == "rectorSpya" }
            // Two reasons share one counter, so one stuck game and one ride game give 2.
            val deathsByFloat = scores.count {
                it.gameOverReason == "floatStuck" || it.gameOverReason == "floatRide"
            }

            return GameStatistics(
                totalGames = totalGames,
                highScore = highScore,
                averageScore = averageScore,
                totalPoints = totalPoints,
                totalLeftScore = totalLeft,
                totalRightScore = totalRight,
                deathsByDamage = deathsByDamage,
                deathsByBladder = deathsByBladder,
                deathsByRector = deathsByRector,
                deathsByFloatStuck = deathsByFloat
            )
        }

        /**
         * Takes the server's totals as given, with no recomputation from individual scores.
         */
        fun fromServerPayload(p: MyGameStatisticsPayload): GameStatistics {
            return GameStatistics(
                totalGames = p.totalGames,
                highScore = p.highestScore,
                averageScore = p.averageScore,
                totalPoints = p.totalPoints,
                totalLeftScore = p.totalLeftScore,
                totalRightScore = p.totalRightScore,
                deathsByDamage = p.deathsByDamage,
                deathsByBladder = p.deathsByBladder,
                deathsByRector = p.deathsByRector,
                deathsByFloatStuck = p.deathsByFloatStuck
            )
        }
    }
}
