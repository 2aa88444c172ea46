/*
 * Draws two full-screen sheets: a high-score sheet with "my scores" and leaderboard tabs, and a
 * dashboard with scores, statistics and profile tabs. Both read their data from AuthManager state
 * flows and ask for a load once when they enter composition. When a messaging service is given,
 * both also subscribe to score updates and launch a fresh load for each notification on the
 * composition's coroutine scope. The effect's result object is disposed when the sheet leaves
 * composition or the service changes. The selected tab is remembered local state, so each new
 * showing of a sheet starts on its first tab.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.MessagingService
import kotlinx.coroutines.launch

/**
 * Private, so only this file can use it; MY_SCORES repeats the dashboard title.
 */
private enum class HighScoreTab(val title: String) {
    /**
     * The entry order matters because tab.ordinal is passed as selectedTabIndex, so the entries
     * must stay in the same order the tabs are drawn.
     */
    MY_SCORES("Mina poäng"),
    LEADERBOARD("Topplistan")
}

/**
 * Suspending, so callers must be inside a coroutine; it only forwards to the manager.
 */
private suspend fun loadScores(authManager: AuthManager) {
    // It is shared by the initial load and the update callback, so both paths call the same
    // manager method.
    authManager.loadScoresAndLeaderboard()
}

/**
 * The player's best scores and the leaderboard, reloaded whenever the scores change while the sheet
 * is open. Anonymous players are asked to create an account.
 */
@Composable
fun HighScoresSheet(
    authManager: AuthManager,
    messagingService: MessagingService?,
    onCreateAccount: () -> Unit,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val isAuthenticated by authManager.isAuthenticated.collectAsState()
    val topScores by authManager.topScores.collectAsState()
    val leaderboard by authManager.leaderboard.collectAsState()
    // Because tab is plain remembered state, the selection is lost when the sheet leaves
    // composition.
    var tab by remember { mutableStateOf(HighScoreTab.MY_SCORES) }

    // The key is authManager, so the load runs once on entry and again only if a different manager
    // instance is passed.
    LaunchedEffect(authManager) { loadScores(authManager) }
    // The effect restarts whenever the messagingService instance changes. With a null service it
    // subscribes to nothing, and the scores are loaded only once, on entry.
    DisposableEffect(messagingService) {
        // The callback is not a suspend function, so the reload is launched on the composition
        // scope. Reloads still running when the sheet leaves are cancelled with that scope.
        messagingService?.subscribeToScores { scope.launch { loadScores(authManager) } }
        ScoresUnsubscriber(messagingService)
    }

    Surface(Modifier.fillMaxSize(), color = NeonColors.BaseDark) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Topplista", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss, content = ComposableSingletonsHighScoresSheet.closeIcon)
            }
            PrimaryTabRow(selectedTabIndex = tab.ordinal, containerColor = Color.Transparent, contentColor = NeonColors.Cyan) {
                HighScoreTab.entries.forEach { Tab(selected = tab == it, onClick = { tab = it }, text = { Text(it.title) }) }
            }
            // The create-account button is added above the list for anonymous players, and the
            // lists below are still shown to them.
            if (!isAuthenticated) {
                Button(
                    onClick = onCreateAccount,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    content = ComposableSingletonsHighScoresSheet.createAccountButtonContent
                )
            }
            LazyColumn {
                when (tab) {
                    HighScoreTab.MY_SCORES -> {
                        val item = MyScoreItem(topScores, topScores)
                        // Score rows are keyed by score.id. LazyColumn rejects duplicate keys, so
                        // the ids within topScores must be unique.
                        items(topScores.size, MyScoreItemKey({ _, score -> score.id }, topScores), MyScoreItemType(topScores)) { item(this, it) }
                    }
                    HighScoreTab.LEADERBOARD -> {
                        val item = LeaderboardItem(leaderboard, leaderboard)
                        // Leaderboard rows are keyed by their index, so a row's key follows its
                        // position, not the entry shown there.
                        items(leaderboard.size, LeaderboardItemKey({ index, _ -> index }, leaderboard), LeaderboardItemType(leaderboard)) { item(this, it) }
                    }
                }
            }
        }
    }
}

/**
 * The signed-in player's page: recent scores, statistics and profile. Scores reload whenever they
 * change while it is open.
 */
@Composable
fun Dashboard(authManager: AuthManager, messagingService: MessagingService?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val recentScores by authManager.recentScores.collectAsState()
    val statistics by authManager.statistics.collectAsState()
    var tab by remember { mutableStateOf(DashboardTab.MY_SCORES) }

    // The dashboard uses the same load-on-entry pattern as the high-score sheet, calling
    // loadDashboardScores instead.
    LaunchedEffect(authManager) { loadDashboardScores(authManager) }
    DisposableEffect(messagingService) {
        messagingService?.subscribeToScores { scope.launch { loadDashboardScores(authManager) } }
        DashboardOnDispose(messagingService)
    }

    Surface(Modifier.fillMaxSize(), color = DashboardColors.BaseDark) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Min sida", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss, content = ComposableSingletonsHighScoresSheet.closeIcon)
            }
            // DashboardTab's ordinal is used as the tab index, so its entries must be declared in
            // the order they are drawn.
            PrimaryTabRow(selectedTabIndex = tab.ordinal, containerColor = Color.Transparent, contentColor = DashboardColors.Cyan) {
                DashboardTab.entries.forEach {
                    Tab(selected = tab == it, onClick = { tab = it }, text = { Text(it.title) }, icon = { Icon(it.icon, null) })
                }
            }
            when (tab) {
                // This tab keys rows by score id, so the ids in recentScores must be unique, just
                // as in the high-score list.
                DashboardTab.MY_SCORES -> LazyColumn {
                    val item = MyScoreItem(recentScores, recentScores)
                    items(recentScores.size, MyScoreItemKey({ _, score -> score.id }, recentScores), MyScoreItemType(recentScores)) { item(this, it) }
                }
                // The statistics are a fixed set of ten rows, so a scrolling Column is used
                // instead of a lazy list.
                DashboardTab.STATISTICS -> Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                    listOf(
                        "Spelade spel" to statistics.totalGames,
                        "Bästa" to statistics.highScore,
                        "Snitt" to statistics.averageScore,
                        "Totala poäng" to statistics.totalPoints,
                        "Poäng vänster" to statistics.totalLeftScore,
                        "Poäng höger" to statistics.totalRightScore,
                        "Död av skada" to statistics.deathsByDamage,
                        "Död av kiss" to statistics.deathsByBladder,
                        "Död av rektorn" to statistics.deathsByRector,
                        "Fast på flotten" to statistics.deathsByFloatStuck
                    ).forEach { (label, value) ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                            // The value is formatted by its own toString through the template, so
                            // the average's text depends on its type.
                            Text("$value", color = DashboardColors.Cyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // ProfileTab receives the dashboard's own onDismiss as its onSignedOut callback.
                DashboardTab.PROFILE -> ProfileTab(authManager, onSignedOut = onDismiss)
            }
        }
    }
}
