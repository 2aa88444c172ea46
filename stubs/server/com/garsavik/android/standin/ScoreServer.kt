package com.garsavik.android.standin

import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the score, session and float service: the REST API that SupabaseService documents and
 * the score socket of RealtimeService at /realtime, working in memory. Game sessions are started and
 * ended by the token's user; an ended session gives that user a score, from which their scores,
 * statistics and the leaderboard (each player's best game) are computed. Float likes are toggled per
 * user; float definitions are kept per owner and pushed to the sockets subscribed to that owner.
 * The bearer token is one the chat server issued: [userOf] names its user, or null (answered 401).
 * [nameOf] gives a user's display name for the leaderboard.
 */
class ScoreServer(private val userOf: (String) -> String?, private val nameOf: (String) -> String?) {
    private class Played(val id: String, val userId: String, val score: Int, val left: Int, val right: Int, val reason: String?, val createdAt: String)

    private val server = MockWebServer()
    private val openSessions = mutableMapOf<String, String>()             // session id -> user id
    private val played = mutableListOf<Played>()                          // oldest first
    private val likes = mutableMapOf<String, MutableSet<String>>()        // float id -> user ids
    private val floats = mutableMapOf<String, String>()                   // owner id -> definitions JSON
    private val subscriptions = mutableMapOf<WebSocket, MutableSet<String>>() // "scores" or "floats:<owner>"

    /** "METHOD path" of every request served, in order. */
    val served: MutableList<String> = CopyOnWriteArrayList()

    /** Starts on 127.0.0.1, a free port; returns the base URL. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun shutdown() = server.shutdown()

    /** Stores [definitions] (JSON) as the floats of [ownerId] and pushes them to the sockets subscribed to that owner. */
    fun publishFloats(ownerId: String, definitions: String) = synchronized(this) {
        floats[ownerId] = definitions
        push("floats:$ownerId", floatsFrame(ownerId, definitions))
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        served += "${request.method} ${url.encodedPath}"
        if (url.encodedPath == "/realtime") return MockResponse().withWebSocketUpgrade(socketListener)
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { userOf(it) ?: return reply(401) }
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it).jsonObject }
        val limit = url.queryParameter("limit")?.toInt() ?: Int.MAX_VALUE
        val p = url.pathSegments
        val route = "${request.method} /" + p.mapIndexed { i, s -> if (i == 1 && p.size == 3) "{id}" else s }.joinToString("/")
        return synchronized(this) {
            when {
                route == "GET /leaderboard" -> reply(200, leaderboard(user, limit))
                user == null -> reply(401)
                route == "POST /sessions" -> UUID.randomUUID().toString().let { id ->
                    openSessions[id] = user
                    reply(200, buildJsonObject { put("id", id) })
                }
                route == "POST /sessions/{id}/end" -> {
                    if (openSessions[p[1]] != user) return@synchronized reply(404)
                    openSessions.remove(p[1])
                    fun int(key: String) = body!![key]!!.jsonPrimitive.int
                    played += Played(p[1], user, int("finalScore"), int("finalLeftScore"), int("finalRightScore"),
                        body!!["gameOverReason"]?.jsonPrimitive?.contentOrNull, Instant.now().toString())
                    push("scores", buildJsonObject { put("type", "scores_changed") }.toString())
                    reply(200, buildJsonObject {})
                }
                route == "GET /scores/me" -> {
                    val mine = played.filter { it.userId == user }.reversed()
                    val ordered = if (url.queryParameter("order") == "score") mine.sortedByDescending { it.score } else mine
                    reply(200, buildJsonArray { ordered.take(limit).forEach { add(it.json()) } })
                }
                route == "GET /statistics/me" -> reply(200, statistics(played.filter { it.userId == user }))
                route == "POST /floats/{id}/like" -> {
                    val users = likes.getOrPut(p[1]) { mutableSetOf() }
                    val liked = !users.remove(user) && users.add(user)
                    reply(200, buildJsonObject { put("likeCount", users.size); put("liked", liked) })
                }
                else -> reply(404)
            }
        }
    }

    private fun Played.json() = buildJsonObject {
        put("id", id); put("score", score); put("left_score", left); put("right_score", right)
        put("game_over_reason", reason); put("created_at", createdAt)
    }

    private fun statistics(games: List<Played>) = buildJsonObject {
        put("totalGames", games.size)
        put("highestScore", games.maxOfOrNull { it.score } ?: 0)
        put("averageScore", if (games.isEmpty()) 0 else games.sumOf { it.score } / games.size)
        put("totalPoints", games.sumOf { it.score })
        put("totalLeftScore", games.sumOf { it.left })
        put("totalRightScore", games.sumOf { it.right })
        put("deathsByDamage", games.count { it.reason == "tooMuchDamage" })
        put("deathsByBladder", games.count { it.reason == "tooMuchPee" })
        put("deathsByRector", games.count { it.reason == "rectorSpya" })
        put("deathsByFloatStuck", games.count { it.reason == "floatStuck" || it.reason == "floatRide" })
    }

    /** Each player's best game (the earliest of equal ones), best first. */
    private fun leaderboard(user: String?, limit: Int) = buildJsonArray {
        played.groupBy { it.userId }.values.map { games -> games.maxBy { it.score } }
            .sortedByDescending { it.score }.take(limit)
            .forEachIndexed { i, best ->
                add(buildJsonObject {
                    put("rank", i + 1); put("userId", best.userId); put("displayName", nameOf(best.userId))
                    put("score", best.score); put("leftScore", best.left); put("rightScore", best.right)
                    put("isCurrentUser", best.userId == user)
                })
            }
    }

    private fun reply(code: Int, body: JsonElement? = null) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body?.toString() ?: "")

    // MARK: - Realtime socket

    private fun floatsFrame(ownerId: String, definitions: String) =
        buildJsonObject { put("type", "float_definitions"); put("ownerId", ownerId); put("definitions", definitions) }.toString()

    private fun push(channel: String, frame: String) =
        subscriptions.filterValues { channel in it }.keys.forEach { it.send(frame) }

    /** subscribe / unsubscribe {channel: "floats", ownerId} | {channel: "scores"}; a floats subscribe gets the owner's current definitions. */
    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = Json.parseToJsonElement(text).jsonObject
            fun str(key: String) = frame[key]?.jsonPrimitive?.contentOrNull
            val ownerId = str("ownerId")
            val channel = if (str("channel") == "floats") "floats:$ownerId" else str("channel") ?: return
            synchronized(this@ScoreServer) {
                val channels = subscriptions.getOrPut(webSocket) { mutableSetOf() }
                when (str("type")) {
                    "subscribe" -> {
                        channels += channel
                        if (ownerId != null) floats[ownerId]?.let { webSocket.send(floatsFrame(ownerId, it)) }
                    }
                    "unsubscribe" -> channels -= channel
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) = synchronized(this@ScoreServer) { subscriptions.remove(webSocket); Unit }
    }
}
