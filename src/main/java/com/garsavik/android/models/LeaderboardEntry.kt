/*
 * Holds one leaderboard row decoded from JSON, with defaults so missing keys still decode, and
 * derives a shown name from the raw name and user flags.
 */
package com.garsavik.android.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntry(
    val rank: Int = 0,
    val userId: String? = null,
    @SerialName("displayName") val rawDisplayName: String? = null,
    val score: Int = 0,
    val leftScore: Int = 0,
    val rightScore: Int = 0,
    val isCurrentUser: Boolean = false
) {
    val displayName: String
        get() {
            val cleanName = rawDisplayName?.takeIf { it.isNotBlank() }
            
            // Names with the "Raderad-" prefix are masked before any fallback is tried.
            if (cleanName != null && cleanName.startsWith("Raderad-")) {
                return "Raderad användare"
            }
            
            // A blank or null name falls back in this order: "Du" for the current user, then
            // "Spelare" if a userId is present, otherwise "Anonym".
            return cleanName ?: if (isCurrentUser) "Du" else if (userId != null) "Spelare" else "Anonym"
        }
}
