/*
 * Renders the scrollable black game-over panel. It shows the finished game's score and, for
 * logged-in players, a best score, a running average and a leaderboard rank, then either a share
 * button or a login prompt. GameOverStatsPanel works out best, average and new-personal-best from
 * the stored GameStatistics plus the current score before anything is drawn. It then composes the
 * private row, badge and button composables from top to bottom. LeaderboardSection gets its rank
 * from rankByPersonalBest, which merges the player's best into the leaderboard scores.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.android.models.GameStatistics
import com.garsavik.android.models.LeaderboardEntry

/**
 * Stats panel shown at game over.
 *
 * Personal best tracking: the current game's score is compared against
 * `statistics.highestScore`. A "NYTT PB!" badge shows when the score sets
 * a new personal best.
 */
@Composable
fun GameOverStatsPanel(
    score: Int,
    leftScore: Int,
    rightScore: Int,
    isLoggedIn: Boolean,
    statistics: GameStatistics,
    leaderboard: List<LeaderboardEntry>,
    currentUserId: String?,
    unreadMessages: Int = 0,
    onLoginClick: () -> Unit,
    onShareClick: () -> Unit,
    onMessagesClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The current score is folded in with maxOf, so this game counts even if highestScore does not
    // include it yet. For example, stored 120 and score 150 give a best of 150.
    val bestScore = maxOf(statistics.highestScore, score)
    // The comparison is strict, so tying the stored best shows no badge. A score of 0 never counts
    // as a new best.
    val isNewPersonalBest = score > statistics.highestScore && score > 0
    val previousBest = statistics.highestScore
    // Treats the current game as one extra game on top of the stored mean. For example, an average
    // of 100 over 4 games and a score of 150 give (400 + 150) / 5 = 110.
    val averageScore = if (statistics.totalGames > 0) {
        (statistics.averageScore * statistics.totalGames + score) / (statistics.totalGames + 1)
    } else {
        // With no recorded games, the average is just this game's score.
        score
    }

    // Remembered so the scroll position survives recomposition.
    val scrollState = rememberScrollState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(scrollState)
    ) {
        // Section header
        Text(
            text = "Spelstatistik",
            modifier = Modifier.padding(horizontal = 16.dp).padding(top = 6.dp, bottom = 2.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Stats rows — common
        StatRow("Poäng", "$score")
        
        // Stats rows — logged-in only
        if (isLoggedIn) {
            // Best score with badge
            StatRowWithBadge(
                label = "Bästa",
                value = if (bestScore > 0) "$bestScore" else "-"
            ) {
                // When this is not a new best, the badge slot emits nothing and the row shows only
                // the value.
                if (isNewPersonalBest) {
                    Badge("NYTT PB!", BadgeStyle.NewPB)
                }
            }
            
            // Average score
            StatRow(
                "Snitt",
                value = if (averageScore > 0) "$averageScore" else "-"
            )
            
            // Ranking
            LeaderboardSection(
                personalBest = bestScore,
                leaderboard = leaderboard,
                currentUserId = currentUserId
            )
            
            // Unread messages indicator
            if (unreadMessages > 0) {
                // Shown only for a positive unread count, so zero or negative counts hide the
                // prompt.
                MessagesPrompt(
                    unreadCount = unreadMessages,
                    onMessagesClick = onMessagesClick
                )
            }
        } else {
            // Logged-out players get no stored statistics: "Bästa" shows only this game's score
            // and the average is always "-".
            StatRow("Bästa", if (score > 0) "$score" else "-")
            StatRow("Snitt", "-")
        }

        Spacer(Modifier.height(8.dp))

        // Exactly one trailing action is shown: sharing for logged-in players, the login
        // call-to-action otherwise.
        if (isLoggedIn) {
            ShareButton(onClick = onShareClick)
        } else {
            LoginCTA(onClick = onLoginClick)
        }

        Spacer(Modifier.height(6.dp))
    }
}

// ── Stat row ───────────────────────────────────────────────────────────────

@Composable
private fun StatRow(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right. The 50dp minimum
    // width, right alignment and monospace digits keep values lined up in one column across rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp
        )
        // A shadow with zero offset and an 8px blur in the same cyan draws a glow around the value
        // instead of a drop shadow.
        Text(
            text = value,
            modifier = Modifier.widthIn(min = 50.dp),
            color = GameOverColors.neonCyan,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            fontFamily = FontFamily.Monospace,
            style = TextStyle(
                shadow = Shadow(
                    color = GameOverColors.neonCyan.copy(alpha = 0.6f),
                    offset = Offset.Zero,
                    blurRadius = 8f
                )
            )
        )
    }
}

/**
 * Same layout and value styling as StatRow, but the value sits in an inner row with the badge slot
 * before it, 6dp apart. The badge lambda takes no arguments and may emit nothing, in which case
 * only the value appears.
 */
@Composable
private fun StatRowWithBadge(
    label: String,
    value: String,
    badge: @Composable () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            badge()
            Text(
                text = value,
                modifier = Modifier.widthIn(min = 50.dp),
                color = GameOverColors.neonCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                fontFamily = FontFamily.Monospace,
                style = TextStyle(
                    shadow = Shadow(
                        color = GameOverColors.neonCyan.copy(alpha = 0.6f),
                        offset = Offset.Zero,
                        blurRadius = 8f
                    )
                )
            )
        }
    }
}

@Composable
private fun Badge(text: String, style: BadgeStyle) {
    // Each style maps to its color at 20% alpha for the background and at full strength for the
    // text. Adding a BadgeStyle value needs a branch in both `when` expressions.
    val bg = when (style) {
        BadgeStyle.NewPB -> GameOverColors.neonCyan.copy(alpha = 0.2f)
        BadgeStyle.AboveAvg -> GameOverColors.green.copy(alpha = 0.2f)
        BadgeStyle.BelowAvg -> GameOverColors.red.copy(alpha = 0.2f)
    }
    val fg = when (style) {
        BadgeStyle.NewPB -> GameOverColors.neonCyan
        BadgeStyle.AboveAvg -> GameOverColors.green
        BadgeStyle.BelowAvg -> GameOverColors.red
    }
    Text(
        text = text,
        modifier = Modifier
            .background(bg, RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        color = fg,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

// ── Leaderboard ──────────────────────────────────────────────────────────────────────

/**
 * Calculate rank based on personal best.
 * Rank = number of players with better scores + 1; 0 for an empty leaderboard.
 */
private fun rankByPersonalBest(
    leaderboard: List<LeaderboardEntry>,
    personalBest: Int,
    currentUserId: String?
): Int {
    // Returns 0 for an empty list. LeaderboardSection shows "-" in that case, so this 0 is never
    // displayed.
    if (leaderboard.isEmpty()) return 0
    
    // Build map of user best scores from leaderboard
    val userBestScores = mutableMapOf<String, Int>()
    for (entry in leaderboard) {
        // Entries without a userId are skipped and never count as players ahead.
        val userId = entry.userId ?: continue
        // Ids are trimmed and lowercased, so entries that differ only in case or surrounding
        // spaces merge into one player holding the highest of their scores.
        val key = userId.trim().lowercase()
        val best = userBestScores[key]
        if (best == null || entry.score > best) {
            userBestScores[key] = entry.score
        }
    }
    
    // Insert/update current user with personal best
    if (currentUserId != null) {
        // Normalised the same way so the player's own leaderboard entry is overwritten with
        // personalBest rather than counted as a rival. This happens even when the stored
        // leaderboard score is higher.
        val key = currentUserId.trim().lowercase()
        // Worked example: entries a:300, B:200, b:250 and me:90 with personalBest 180 become
        // a=300, b=250 and me=180. Two scores are strictly above 180, so the rank is 3. Equal
        // scores never push the player down.
        userBestScores[key] = personalBest
    }
    
    // Count players ahead (better score) and add 1
    return userBestScores.count { (_, score) -> score > personalBest } + 1
}

@Composable
private fun LeaderboardSection(
    personalBest: Int,
    leaderboard: List<LeaderboardEntry>,
    currentUserId: String?
) {
    // Recomputed on every recomposition of this section; the result is not cached.
    val rank = rankByPersonalBest(
        leaderboard = leaderboard,
        personalBest = personalBest,
        currentUserId = currentUserId
    )
    
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        // Ranking stat row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Ranking",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            // An empty leaderboard shows "-" even when the player has a personal best.
            val rankText = if (leaderboard.isNotEmpty()) "#$rank" else "-"
            Text(
                text = rankText,
                modifier = Modifier.widthIn(min = 50.dp),
                color = GameOverColors.neonCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                fontFamily = FontFamily.Monospace,
                style = TextStyle(
                    shadow = Shadow(
                        color = GameOverColors.neonCyan.copy(alpha = 0.6f),
                        offset = Offset.Zero,
                        blurRadius = 8f
                    )
                )
            )
        }
    }
}

@Composable
private fun LoginCTA(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Logga in för att spara dina poäng!",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 11.sp
        )
        Spacer(Modifier.height(6.dp))
        // The gradient is drawn with a background modifier behind a transparent container, so it
        // shows through the button.
        Button(
            onClick = onClick,
            modifier = Modifier
                .background(
                    Brush.horizontalGradient(
                        listOf(GameOverColors.neonPurple, GameOverColors.neonMagenta)
                    ),
                    RoundedCornerShape(6.dp)
                ),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Button content comes from gameOverLoginButtonLambda.
            gameOverLoginButtonLambda()
        }
    }
}

@Composable
private fun ShareButton(onClick: () -> Unit) {
    // Full-width button with a translucent white container and no gradient.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.1f)),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // Button content comes from gameOverShareButtonLambda.
        gameOverShareButtonLambda()
    }
}

@Composable
private fun MessagesPrompt(unreadCount: Int, onMessagesClick: () -> Unit) {
    // Modifier order matters here. The first padding insets the tinted box 16dp from the sides,
    // and the padding after background spaces the contents 8dp inside the tint.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 6.dp)
            .background(
                GameOverColors.neonCyan.copy(alpha = 0.08f),
                RoundedCornerShape(8.dp)
            )
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "💬",
                fontSize = 14.sp
            )
            Text(
                text = "Du har ",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
            // The count is a separate Text so it can be bold cyan, while the surrounding words
            // stay dimmed white.
            Text(
                text = "$unreadCount",
                color = GameOverColors.neonCyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = " olästa meddelanden",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(6.dp))
        // Uses the same transparent-container technique as LoginCTA, with a cyan-to-purple
        // gradient across the full width.
        Button(
            onClick = onMessagesClick,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        listOf(GameOverColors.neonCyan, GameOverColors.neonPurple)
                    ),
                    RoundedCornerShape(5.dp)
                ),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) {
            // Button content comes from gameOverShowMessagesButtonLambda.
            gameOverShowMessagesButtonLambda()
        }
    }
}
