package com.garsavik.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.garsavik.android.models.GameScore
import com.garsavik.android.models.GameStatistics
import com.garsavik.android.models.LeaderboardEntry
import com.garsavik.android.models.MyGameStatisticsPayload
import com.garsavik.android.ui.GameOverStatsPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the score jobs rest on: the game over panel's best, average and rank, statistics, names, markdown. */
@RunWith(RobolectricTestRunner::class)
class ScoreRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun game(score: Int, left: Int, right: Int, reason: String?) = GameScore("g$score", score, left, right, reason, "2026-01-01T00:00:00Z")

    @Test fun panelBestAverageAndRank() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        fun panel(score: Int, stats: GameStatistics, leaderboard: List<LeaderboardEntry> = emptyList(), loggedIn: Boolean = true) {
            activity.setContent { GameOverStatsPanel(score, 0, 0, loggedIn, stats, leaderboard, "me", onLoginClick = {}, onShareClick = {}) }
            compose.waitForIdle()
        }
        // A strict beat is a new best; the average folds this game into the stored one: (4 * 100 + 200) / 5.
        panel(200, GameStatistics(totalGames = 4, highScore = 100, averageScore = 100))
        assertTrue(shown("NYTT PB!") && shown("120"))
        // A tie is no new best; no games and no score show "-" for best, average and (empty leaderboard) rank.
        panel(100, GameStatistics(totalGames = 4, highScore = 100, averageScore = 100))
        assertFalse(shown("NYTT PB!"))
        panel(0, GameStatistics.empty)
        assertEquals(3, compose.onAllNodesWithText("-").fetchSemanticsNodes().size)
        // Rank: players merge by trimmed, lowercased id keeping their best; entries without id are skipped;
        // my stored entry gives way to my personal best; a tie is not ahead.
        panel(300, GameStatistics(totalGames = 1, highScore = 300, averageScore = 300), listOf(
            LeaderboardEntry(userId = "u1", score = 500), LeaderboardEntry(userId = " U1 ", score = 550),
            LeaderboardEntry(userId = null, score = 900), LeaderboardEntry(userId = "u2", score = 300),
            LeaderboardEntry(userId = "ME", score = 800)
        ))
        assertTrue(shown("#2"))
        // Logged out: best is this game, no average, no rank, and the login button.
        panel(7, GameStatistics(totalGames = 4, highScore = 100, averageScore = 100), loggedIn = false)
        assertTrue(shown("Logga in") && !shown("Ranking") && !shown("100"))
    }

    @Test fun statisticsFromScoresAndServer() {
        assertEquals(GameStatistics.empty, GameStatistics.fromScores(emptyList()))
        val stats = GameStatistics.fromScores(listOf(
            game(3, 1, 2, "tooMuchPee"), game(4, 4, 0, "floatRide"), game(10, 5, 5, "floatStuck"),
            game(1, 0, 1, "tooMuchDamage"), game(2, 1, 1, "rectorSpya"), game(5, 2, 3, null)
        ))
        // 25 / 6 truncates to 4; a reason in no bucket counts in no death.
        assertEquals(GameStatistics(6, 10, 4, 0, 25, 13, 12, 1, 1, 1, 2), stats)
        val payload = MyGameStatisticsPayload(2, 9, 6, 12, 7, 5, 1, 0, 1, 0)
        assertEquals(GameStatistics(2, 9, 6, 0, 12, 7, 5, 1, 0, 1, 0), GameStatistics.fromServerPayload(payload))
    }

    @Test fun leaderboardDisplayName() {
        assertEquals("Kalle", LeaderboardEntry(rawDisplayName = "Kalle").displayName)
        assertEquals("Raderad användare", LeaderboardEntry(rawDisplayName = "Raderad-1234").displayName)
        assertEquals("Du", LeaderboardEntry(rawDisplayName = "  ", userId = "u", isCurrentUser = true).displayName)
        assertEquals("Spelare", LeaderboardEntry(userId = "u").displayName)
        assertEquals("Anonym", LeaderboardEntry().displayName)
    }

    @Test fun markdownConversion() {
        // Italic nests inside bold; a marker without its partner stays as text.
        val text = markdownToAnnotatedString("**fet *och kursiv* text** och *ensam")
        assertEquals("fet och kursiv text och *ensam", text.text)
        val styles = text.spanStyles.map { Triple(it.item.fontWeight ?: it.item.fontStyle, it.start, it.end) }.toSet()
        assertEquals(setOf(Triple(FontWeight.Bold, 0, 19), Triple(FontStyle.Italic, 4, 14)), styles)
    }
}
