package com.garsavik.android.services

import com.garsavik.android.models.GameScore
import com.garsavik.android.models.GameStatistics
import com.garsavik.android.models.LeaderboardEntry
import com.garsavik.android.models.MyGameStatisticsPayload
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the score service: game sessions, scores, statistics, leaderboard and float likes.
 *
 * Base URL: system property `garsavik.scoreApiUrl` (default `https://api.scores.example`).
 * Every request sends `Authorization: Bearer <token>` when a token is given; bodies are JSON.
 * Any non-2xx status fails the call (401 as JwtExpiredException, others as IOException).
 *
 * - `POST /sessions` body `{}` → `{"id": "<sessionId>"}`
 * - `POST /sessions/{id}/end` body `{finalScore, finalLeftScore, finalRightScore, gameOverReason,
 *   gameVersion, platform, deviceInfo, durationMs, avgFps, minFps}` (nullable ones may be null) → any body
 * - `GET /scores/me?limit=N&order=score|recent` → `[GameScore]` of the token's user
 *   (`{id, score, left_score, right_score, game_over_reason, created_at}`), best first or newest first
 * - `GET /statistics/me` → `MyGameStatisticsPayload` (`{totalGames, highestScore, averageScore, totalPoints,
 *   totalLeftScore, totalRightScore, deathsByDamage, deathsByBladder, deathsByRector, deathsByFloatStuck}`)
 * - `GET /leaderboard?limit=N` → `[LeaderboardEntry]` (`{rank, userId, displayName, score, leftScore,
 *   rightScore, isCurrentUser}`), best first
 * - `POST /floats/{id}/like` body `{}` toggles the caller's like → `{"likeCount": N, "liked": bool}`
 */
object SupabaseService {

    private val baseUrl: String get() = System.getProperty("garsavik.scoreApiUrl", "https://api.scores.example")

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    private val jsonMediaType = "application/json".toMediaType()

    @Serializable
    private data class SessionResponse(val id: String)

    @Serializable
    private data class FloatLikeResponse(val likeCount: Int, val liked: Boolean)

    // MARK: - Game sessions

    suspend fun startGameSession(accessToken: String?): String? =
        json.decodeFromString<SessionResponse>(send("POST", "/sessions", accessToken, buildJsonObject {})).id

    suspend fun endGameSession(
        sessionId: String,
        finalScore: Int,
        finalLeftScore: Int,
        finalRightScore: Int,
        gameOverReason: String?,
        gameVersion: String,
        platform: String,
        deviceInfo: String,
        durationMs: Int?,
        avgFps: Double?,
        minFps: Double?,
        accessToken: String?
    ) {
        send("POST", "/sessions/$sessionId/end", accessToken, buildJsonObject {
            put("finalScore", finalScore)
            put("finalLeftScore", finalLeftScore)
            put("finalRightScore", finalRightScore)
            put("gameOverReason", gameOverReason)
            put("gameVersion", gameVersion)
            put("platform", platform)
            put("deviceInfo", deviceInfo)
            put("durationMs", durationMs)
            put("avgFps", avgFps)
            put("minFps", minFps)
        })
    }

    // MARK: - Scores and statistics

    /** The token decides whose scores come back; userId names the same user. */
    suspend fun fetchMyScores(userId: String, accessToken: String, limit: Int, orderByScore: Boolean): List<GameScore> {
        val order = if (orderByScore) "score" else "recent"
        return json.decodeFromString(send("GET", "/scores/me?limit=$limit&order=$order", accessToken))
    }

    suspend fun fetchMyStatistics(accessToken: String): GameStatistics =
        GameStatistics.fromServerPayload(
            json.decodeFromString<MyGameStatisticsPayload>(send("GET", "/statistics/me", accessToken))
        )

    suspend fun fetchLeaderboard(accessToken: String?, limit: Int): List<LeaderboardEntry> =
        json.decodeFromString(send("GET", "/leaderboard?limit=$limit", accessToken))

    // MARK: - Floats

    suspend fun toggleFloatLike(floatId: String, accessToken: String?): Pair<Int, Boolean> {
        val response = json.decodeFromString<FloatLikeResponse>(send("POST", "/floats/$floatId/like", accessToken, buildJsonObject {}))
        return Pair(response.likeCount, response.liked)
    }

    // MARK: - HTTP

    /** Returns the response body; GET passes no body. */
    private suspend fun send(method: String, path: String, accessToken: String?, body: JsonObject? = null): String =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                .url("$baseUrl$path")
                .method(method, body?.let { json.encodeToString(JsonObject.serializer(), it).toRequestBody(jsonMediaType) })
            if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

            client.newCall(builder.build()).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (response.code == 401) throw JwtExpiredException("Score API token expired for $path")
                if (!response.isSuccessful) throw IOException("Score API $method $path failed with status ${response.code}")
                responseBody
            }
        }
}
