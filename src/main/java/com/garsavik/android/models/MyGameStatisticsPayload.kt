package com.garsavik.android.models

import kotlinx.serialization.Serializable

/**
 * Wire format for the game statistics aggregate.
 */
@Serializable
data class MyGameStatisticsPayload(
    val totalGames: Int = 0,
    val highestScore: Int = 0,
    val averageScore: Int = 0,
    val totalPoints: Int = 0,
    val totalLeftScore: Int = 0,
    val totalRightScore: Int = 0,
    val deathsByDamage: Int = 0,
    val deathsByBladder: Int = 0,
    val deathsByRector: Int = 0,
    val deathsByFloatStuck: Int = 0
)
