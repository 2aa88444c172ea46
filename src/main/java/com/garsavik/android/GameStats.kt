/*
 * Holds a snapshot of game values as three doubles, three integer scores and two flags.
 */
package com.garsavik.android

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding can omit any field.
 */
@Serializable
data class GameStats(
    val fylla: Double = 0.0,
    val pee: Double = 0.0,
    val damage: Double = 0.0,
    val score: Int = 0,
    val leftScore: Int = 0,
    val rightScore: Int = 0,
    val isAtHome: Boolean = true,
    val canClimbUp: Boolean = false
)
