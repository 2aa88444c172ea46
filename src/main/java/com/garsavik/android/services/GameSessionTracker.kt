package com.garsavik.android.services

import android.os.Build
import com.garsavik.android.GameStats
import com.garsavik.android.SessionStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Tracks game sessions.
 *
 * Handles:
 * - Starting a session when gameplay begins (hasStarted becomes true)
 * - Ending a session when game over occurs (isGameOver becomes true)
 * - Buffers game start if auth is still initializing
 */
class GameSessionTracker(
    private val authManager: AuthManager
) {
    /**
     * Main is single-threaded, so the plain mutable fields below are only read and written on one
     * thread. SupervisorJob keeps one failed collector from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var isConfigured = false

    // Current session state
    @Volatile
    var currentSessionId: String? = null
        private set

    // Set once the session has been ended for the current game over
    private var wasGameOver = false

    // Latest game stats (updated as game progresses)
    private var latestStats: GameStats? = null
    private var latestGameOverReason: String? = null
    private var latestSessionStats: SessionStats? = null

    // Buffered start (if started before auth ready)
    private var pendingGameStart = false

    /**
     * Configure the tracker with the game's StateFlows.
     */
    fun configure(
        hasStartedFlow: StateFlow<Boolean>,
        isGameOverFlow: StateFlow<Boolean>,
        statsFlow: StateFlow<GameStats>,
        gameOverReasonFlow: StateFlow<String>,
        sessionStatsFlow: StateFlow<SessionStats>
    ) {
        // Only the first call wires anything up, so flows passed to a later call are never
        // collected.
        if (isConfigured) return
        isConfigured = true

        // Listen for auth readiness (handles deferred session creation)
        scope.launch {
            // combine re-emits whenever either auth flow changes, but only the loading flag
            // decides here. The null session check stops a second session if one was already
            // created.
            combine(authManager.isAuthenticated, authManager.isLoading) { authenticated, loading ->
                Pair(authenticated, loading)
            }.collect { (_, loading) ->
                // When auth becomes ready and we have a pending start
                if (!loading && pendingGameStart && currentSessionId == null) {
                    // Cleared before the suspend call so a later auth emission cannot start a
                    // second deferred session.
                    pendingGameStart = false
                    createDeferredSession()
                }
            }
        }

        // Track stats updates
        scope.launch {
            statsFlow.collect { stats ->
                latestStats = stats
            }
        }

        scope.launch {
            gameOverReasonFlow.collect { reason ->
                latestGameOverReason = reason
            }
        }

        scope.launch {
            sessionStatsFlow.collect { stats ->
                latestSessionStats = stats
            }
        }

        // Listen for hasStarted changes (session start)
        scope.launch {
            hasStartedFlow.collect { started ->
                Timber.d("hasStarted changed to $started")
                if (started) {
                    handleGameStart()
                }
            }
        }

        // Listen for isGameOver changes (session end)
        scope.launch {
            isGameOverFlow.collect { isGameOver ->
                Timber.d("isGameOver changed to $isGameOver, wasGameOver=$wasGameOver")
                // wasGameOver lets each game over end the session once, until the flow reports
                // false again.
                if (isGameOver && !wasGameOver) {
                    wasGameOver = true
                    // These are snapshots taken before endSession suspends, so stats emitted
                    // afterwards do not change what is sent.
                    val stats = latestStats
                    val sessionStats = latestSessionStats
                    val score = stats?.score
                    val sessionId = currentSessionId
                    Timber.d("Calling endSession with score=$score, sessionId=$sessionId")
                    if (stats != null) {
                        endSession(
                            score = stats.score,
                            leftScore = stats.leftScore,
                            rightScore = stats.rightScore,
                            reason = latestGameOverReason,
                            sessionStats = sessionStats
                        )
                    } else {
                        Timber.w("latestStats is null, cannot end session")
                    }
                } else if (!isGameOver) {
                    // This also runs for the initial false value. It re-arms the game-over check
                    // and drops any deferred start and session stats, so the next game does not
                    // inherit them.
                    wasGameOver = false
                    pendingGameStart = false
                    latestSessionStats = null
                }
            }
        }

        Timber.d("GameSessionTracker configured")
    }

    /**
     * Handle game start - defer if auth is still loading.
     */
    private fun handleGameStart() {
        val isLoading = authManager.isLoading.value
        val isAuth = authManager.isAuthenticated.value
        Timber.d("handleGameStart: isLoading=$isLoading, isAuthenticated=$isAuth")

        // This checks the loading state once. If auth is still loading, the auth collector above
        // performs the start later.
        if (isLoading) {
            // Defer session creation until auth completes
            Timber.d("Auth loading, deferring session creation")
            pendingGameStart = true
        } else {
            // Auth already done (or user is anonymous), start session now
            Timber.d("Creating session immediately")
            // Launched separately so the hasStarted collector is not blocked while the network
            // call runs.
            scope.launch { startSession() }
        }
    }

    /**
     * Create a deferred session after auth completes.
     */
    private suspend fun createDeferredSession() {
        Timber.d("Creating deferred session (auth now ready)")
        startSession()
    }

    /**
     * Start a new game session.
     */
    private suspend fun startSession() {
        Timber.d("startSession called")
        try {
            val token = authManager.getCurrentAccessToken()
            // For anonymous users, try to get/create anonymous token
            val effectiveToken = token ?: authManager.anonymousAccessTokenIfNeeded()
            Timber.d("startSession: token=${if (token != null) "present" else "null"}, gameToken=${if (effectiveToken == null) "null" else "present"}")

            // This is only assigned when the call returns. If it throws, the id stays null and
            // endSession will skip.
            currentSessionId = SupabaseService.startGameSession(
                accessToken = effectiveToken
            )
            Timber.d("Started session: $currentSessionId")
        } catch (e: Exception) {
            Timber.e(e, "Failed to start session: ${e.message}")
        }
    }

    /**
     * End the current game session with final stats.
     */
    private suspend fun endSession(
        score: Int,
        leftScore: Int,
        rightScore: Int,
        reason: String?,
        sessionStats: SessionStats?
    ) {
        val sessionId = currentSessionId
        // This happens when the start failed, is still deferred, or this session was already
        // ended.
        if (sessionId == null) {
            Timber.w("No session ID, skipping end session")
            return
        }

        // Get device info
        val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
        val gameVersion = "v1.0.4".ifEmpty { "dev" }

        try {
            val token = authManager.getCurrentAccessToken()
            val effectiveToken = token ?: authManager.anonymousAccessTokenIfNeeded()

            SupabaseService.endGameSession(
                sessionId = sessionId,
                finalScore = score,
                finalLeftScore = leftScore,
                finalRightScore = rightScore,
                gameOverReason = reason,
                gameVersion = gameVersion,
                platform = "android",
                deviceInfo = deviceInfo,
                durationMs = sessionStats?.durationMs,
                avgFps = sessionStats?.avgFps,
                minFps = sessionStats?.minFps,
                accessToken = effectiveToken
            )
            Timber.d("Ended session $sessionId with score $score")
            // Cleared only after success. After a failure the id is kept, and the game-over guard
            // prevents a retry until the flow resets.
            currentSessionId = null
        } catch (e: Exception) {
            Timber.e(e, "Failed to end session: ${e.message}")
        }
    }

    fun release() {
        // Stops every collector. Because configure also returns early, this instance cannot be
        // reused afterwards.
        scope.cancel()
    }
}
