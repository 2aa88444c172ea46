/*
 * Serves the chat API and its realtime socket entirely from in-memory maps of users, tokens,
 * conversations, messages, devices and open sockets, and all reads and writes of those maps happen
 * while holding one lock. Each HTTP request goes through handle, which records it, parses the JSON
 * body and passes it to route; any Fail thrown along the way, or any other exception (sent as
 * 400), comes back as an error body. Handlers that change state push events to the open Socket
 * listeners, either per user or per subscribed conversation. start() must run before the URL
 * exists, and shutdown() closes the sockets before stopping the server.
 */
package com.garsavik.android.standin

import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the chat server the app talks to: the HTTP API of BabbelApiClient (services/, the
 * members the app calls) and RealtimeService's "babbel" socket, served by an okhttp3 MockWebServer
 * on 127.0.0.1 with everything kept in memory. start() returns the value for garsavik.chatApiUrl
 * ("http://127.0.0.1:<port>/v1"); every path lives under /v1.
 *
 * Served: auth/signup, anonymous, upgrade-anonymous, login, refresh, refresh-supabase-session,
 * logout, change-password, delete-account; user/{id}/profile, user/{id}/display-name,
 * user/check-display-name, user/search, user/presence (PUT online, DELETE offline),
 * user/device-token (POST, DELETE), user/export; conversations?status=, conversations/dm,
 * conversations/group, conversations/{id}/accept|decline|messages|read|members[/{userId}][?block=true];
 * blocked-users (POST, DELETE /{id}), users/blocked; reactions/toggle, reactions/batch; realtime?token= (WebSocket,
 * protocol as the KDoc of RealtimeService says). Errors answer {"error": {"code", "message"}} with
 * the codes BabbelApiClient.mapError knows; a missing, unknown or expired access token answers 401
 * (UNAUTHORIZED, INVALID_TOKEN, TOKEN_EXPIRED), which the app reads as JwtExpired.
 *
 * Access tokens are JWT-shaped (base64url header.claims.random; claims "sub" = user id, "sid",
 * "exp" in epoch seconds) and live [tokenLifetimeSeconds]; refresh tokens are opaque and turn over
 * on each refresh; a changed lifetime holds for tokens issued after. Passwords need 6 characters; display names are unique regardless of case.
 * A test acts as a second user through the app's own client: BabbelApiClient.signup (or
 * signInAnonymously) gives that user's tokens, and the other BabbelApiClient calls take its
 * accessToken; its realtime events arrive on a WebSocket opened at realtime?token=<accessToken>.
 */
class ChatServer(var tokenLifetimeSeconds: Long = 3600) {
    private class User(val id: String, var email: String?, var password: String?, val createdAt: Instant) {
        var displayName: String? = null
        var isOnline = false
        var lastSeenAt: Instant? = null
        val blocked = linkedMapOf<String, Instant>()
    }

    private class Member(val userId: String, var status: String, var isAdmin: Boolean, val invitedBy: String?, val joinedAt: Instant) {
        var lastReadAt: Instant? = null
    }

    /** [pair] holds both user ids of a direct conversation, which stays that pair's one DM. */
    private class Conv(val id: String, val type: String, val name: String?, val pair: Set<String>, val createdAt: Instant) {
        val members = linkedMapOf<String, Member>()
        val messages = mutableListOf<Msg>()
    }

    private class Msg(val id: String, val conv: Conv, val senderId: String, val type: String, val content: String?, val data: JsonObject?, val createdAt: Instant) {
        val reactions = linkedMapOf<String, MutableSet<String>>()
    }

    private class Grant(val userId: String, val sessionId: String, val expiresAtMs: Long)
    private class Device(val id: String, val userId: String, val token: String, val platform: String, val app: String)
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private val lock = Any()
    private val server = MockWebServer()
    private val users = linkedMapOf<String, User>()
    private val accessTokens = mutableMapOf<String, Grant>()
    private val refreshTokens = mutableMapOf<String, Grant>()
    private val convs = linkedMapOf<String, Conv>()
    private val messages = mutableMapOf<String, Msg>()
    private val devices = linkedMapOf<String, Device>()
    private val sockets = mutableListOf<Socket>()
    private var lastInstant = Instant.EPOCH

    /** "METHOD path" of every request served, in order. */
    val served: MutableList<String> = CopyOnWriteArrayList()

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/v1"
    }

    /** The user of a valid, unexpired access token (anonymous ones included), else null; the score service asks. */
    fun userIdForToken(token: String): String? = synchronized(lock) { runCatching { auth(token).id }.getOrNull() }

    /** The user's current display name, null if none. */
    fun displayNameOf(userId: String): String? = synchronized(lock) { users[userId]?.displayName }

    fun shutdown() {
        synchronized(lock) { sockets.toList() }.forEach { it.ws?.close(1001, "Server shutting down") }
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl ?: throw Fail(400, "INVALID_REQUEST", "No URL")
        served += "${request.method} ${url.encodedPath}"
        if (url.pathSegments.firstOrNull() != "v1") throw Fail(404, "NOT_FOUND", "No such path")
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        route(request.method ?: "GET", url.pathSegments.drop(1), url, body, request.getHeader("Authorization")?.removePrefix("Bearer "))
    } catch (e: Exception) {
        val f = e as? Fail ?: Fail(400, "INVALID_REQUEST", e.message ?: "Bad request")
        reply(buildJsonObject { putJsonObject("error") { put("code", f.code); put("message", f.message) } }, f.status)
    }

    private fun route(m: String, p: List<String>, url: HttpUrl, b: JsonObject, token: String?): MockResponse {
        val path = p.joinToString("/")
        val me by lazy { auth(token) }
        // Every other endpoint needs a valid access token, whether or not its answer looks at the caller.
        if (path !in setOf("auth/signup", "auth/anonymous", "auth/upgrade-anonymous", "auth/login", "auth/refresh",
                "auth/refresh-supabase-session", "user/check-display-name", "realtime")) me.id
        return when {
            m == "POST" && path == "auth/signup" -> {
                val email = b.s("email").trim().lowercase()
                checkCredentials(email, b.s("password"))
                issue(User(uuid(), email, b.s("password"), now()).also { users[it.id] = it })
            }
            m == "POST" && path == "auth/anonymous" -> issue(User(uuid(), null, null, now()).also { users[it.id] = it })
            m == "POST" && path == "auth/upgrade-anonymous" -> upgrade(b)
            m == "POST" && path == "auth/login" -> issue(
                users.values.find { it.email == b.s("email").trim().lowercase() && it.password == b.s("password") }
                    ?: throw Fail(401, "INVALID_CREDENTIALS", "Wrong email or password")
            )
            m == "POST" && (path == "auth/refresh" || path == "auth/refresh-supabase-session") -> {
                val grant = refreshTokens.remove(b.s("refreshToken")) ?: throw Fail(401, "INVALID_TOKEN", "Unknown refresh token")
                issue(users.getValue(grant.userId), grant.sessionId)
            }
            m == "POST" && path == "auth/logout" -> {
                val user = me
                val session = accessTokens.getValue(token!!).sessionId
                revoke { it.sessionId == session }
                presence(user, false)
                done()
            }
            m == "POST" && path == "auth/change-password" -> {
                if (me.password == null || me.password != b.s("currentPassword")) throw Fail(403, "INVALID_PASSWORD", "Wrong password")
                checkCredentials(null, b.s("newPassword"))
                me.password = b.s("newPassword")
                revoke { it.userId == me.id }
                issue(me)
            }
            m == "DELETE" && path == "auth/delete-account" -> {
                if (me.password == null || me.password != b.s("password")) throw Fail(403, "INVALID_PASSWORD", "Wrong password")
                if (b.s("confirmation").isBlank()) throw Fail(400, "INVALID_REQUEST", "Confirmation missing")
                deleteUser(me)
                done()
            }
            m == "GET" && p.size == 3 && p[0] == "user" && p[2] == "profile" -> {
                val u = users[p[1]] ?: throw Fail(404, "USER_NOT_FOUND", "No such user")
                reply(buildJsonObject {
                    put("id", u.id); put("displayName", u.displayName); put("isOnline", u.isOnline)
                    put("lastSeenAt", u.lastSeenAt?.toString()); put("createdAt", u.createdAt.toString())
                })
            }
            m == "PATCH" && p.size == 3 && p[0] == "user" && p[2] == "display-name" -> {
                if (p[1] != me.id) throw Fail(403, "FORBIDDEN", "Not your profile")
                me.displayName = checkName(b.s("displayName"), me)
                done()
            }
            m == "GET" && path == "user/check-display-name" -> {
                val name = url.queryParameter("name")?.trim().orEmpty()
                reply(buildJsonObject { put("available", name.isNotEmpty() && users.values.none { it.displayName.equals(name, true) }) })
            }
            m == "GET" && path == "user/search" -> {
                val q = url.queryParameter("q")?.trim().orEmpty()
                val found = users.values.filter { it.id != me.id && q.isNotEmpty() && it.displayName?.contains(q, true) == true }
                reply(buildJsonObject {
                    putJsonArray("users") {
                        found.take(20).forEach { add(buildJsonObject { put("id", it.id); put("displayName", it.displayName); put("isOnline", it.isOnline) }) }
                    }
                })
            }
            m == "PUT" && path == "user/presence" -> { presence(me, true); done() }
            m == "DELETE" && path == "user/presence" -> { presence(me, false); done() }
            m == "POST" && path == "user/device-token" -> {
                val t = b.s("token")
                val d = Device(devices[t]?.id ?: uuid(), me.id, t, b.s("platform"), b.s("app")).also { devices[t] = it }
                reply(buildJsonObject { put("id", d.id); put("token", d.token); put("platform", d.platform); put("app", d.app) })
            }
            m == "DELETE" && path == "user/device-token" -> {
                if (devices[b.s("token")]?.userId == me.id) devices.remove(b.s("token"))
                done()
            }
            m == "GET" && path == "user/export" -> reply(export(me))
            m == "GET" && path == "conversations" -> {
                val status = url.queryParameter("status") ?: "accepted"
                val list = convs.values.filter { it.members[me.id]?.status == status }
                    .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: it.createdAt }
                reply(buildJsonObject { putJsonArray("conversations") { list.forEach { add(convJson(it, me)) } } })
            }
            m == "POST" && path == "conversations/dm" -> directConversation(me, b.s("userId"))
            m == "POST" && path == "conversations/group" -> createGroup(me, b)
            m == "PATCH" && p.size == 3 && p[0] == "conversations" && p[2] == "accept" -> {
                val (c, mine) = member(p[1], me)
                mine.status = "accepted"
                toUsers(c.members.keys - me.id, "accepted") { put("conversationId", c.id); put("userId", me.id); put("userName", me.displayName) }
                done()
            }
            m == "PATCH" && p.size == 3 && p[0] == "conversations" && p[2] == "decline" -> {
                val (c, mine) = member(p[1], me)
                mine.status = "declined"
                membership(c, c.members.keys, me.id, null, "declined")
                done()
            }
            m == "GET" && p.size == 3 && p[0] == "conversations" && p[2] == "messages" -> {
                val (c, _) = member(p[1], me)
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 50
                reply(buildJsonObject { putJsonArray("messages") { c.messages.takeLast(limit).forEach { add(messageJson(it, me.id)) } } })
            }
            m == "POST" && p.size == 3 && p[0] == "conversations" && p[2] == "messages" -> sendMessage(me, p[1], b)
            m == "PUT" && p.size == 3 && p[0] == "conversations" && p[2] == "read" -> {
                val (c, mine) = member(p[1], me)
                val at = now().also { mine.lastReadAt = it }
                toConversation(c, me.id, "read") { put("conversationId", c.id); put("userId", me.id); put("lastReadAt", at.toString()) }
                done()
            }
            m == "GET" && p.size == 3 && p[0] == "conversations" && p[2] == "members" -> {
                val (c, _) = member(p[1], me)
                reply(buildJsonObject {
                    putJsonArray("members") {
                        c.members.values.filter { it.status != "declined" }.forEach { mb ->
                            add(buildJsonObject {
                                put("userId", mb.userId); put("displayName", users[mb.userId]?.displayName); put("isAdmin", mb.isAdmin)
                                put("isOnline", users[mb.userId]?.isOnline == true); put("joinedAt", mb.joinedAt.toString())
                            })
                        }
                    }
                })
            }
            m == "POST" && p.size == 3 && p[0] == "conversations" && p[2] == "members" -> {
                val (c, mine) = member(p[1], me)
                requireAdmin(c, mine)
                val u = users[b.s("userId")] ?: throw Fail(404, "USER_NOT_FOUND", "No such user")
                if (c.members[u.id].let { it != null && it.status != "declined" }) throw Fail(400, "INVALID_REQUEST", "Already a member")
                c.members[u.id] = Member(u.id, "pending", false, me.id, now())
                invite(c, u.id, me)
                membership(c, c.members.keys - u.id, u.id, me.id, "added")
                done()
            }
            m == "DELETE" && p.size in 3..4 && p[0] == "conversations" && p[2] == "members" -> {
                val (c, mine) = member(p[1], me)
                val block = url.queryParameter("block") == "true"
                val target = p.getOrNull(3) ?: me.id
                if (target != me.id) {
                    requireAdmin(c, mine)
                    if (target !in c.members) throw Fail(404, "NOT_FOUND", "Not a member")
                    if (block) me.blocked.putIfAbsent(target, now())
                    leave(c, target, me.id, "removed")
                } else {
                    // Leaving with block blocks the other user of a DM, or whoever invited the caller to a group.
                    if (block) (if (c.type == "direct") c.pair - me.id else setOfNotNull(mine.invitedBy))
                        .filter { it in users }.forEach { me.blocked.putIfAbsent(it, now()) }
                    leave(c, me.id, null, "left")
                }
                done()
            }
            m == "POST" && path == "blocked-users" -> {
                val u = users[b.s("userId")] ?: throw Fail(404, "USER_NOT_FOUND", "No such user")
                if (u.id == me.id) throw Fail(400, "INVALID_REQUEST", "Cannot block yourself")
                me.blocked.putIfAbsent(u.id, now())
                done()
            }
            m == "DELETE" && p.size == 2 && p[0] == "blocked-users" -> { me.blocked.remove(p[1]); done() }
            m == "GET" && path == "users/blocked" -> reply(blockedJson(me))
            m == "POST" && path == "reactions/toggle" -> {
                val msg = messages[b.s("message_id")] ?: throw Fail(404, "NOT_FOUND", "No such message")
                member(msg.conv.id, me)
                val emoji = b.s("emoji").ifBlank { throw Fail(400, "INVALID_REQUEST", "Emoji missing") }
                val set = msg.reactions.getOrPut(emoji) { linkedSetOf() }
                val added = set.add(me.id) || !set.remove(me.id)
                if (set.isEmpty()) msg.reactions.remove(emoji)
                toConversation(msg.conv, me.id, "reaction") { put("conversationId", msg.conv.id) }
                reply(buildJsonObject { put("success", true); put("added", added) })
            }
            m == "POST" && path == "reactions/batch" -> {
                val ids = b["message_ids"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                val visible = ids.mapNotNull { messages[it] }.filter { me.id in it.conv.members }
                reply(buildJsonObject {
                    putJsonArray("reactions") {
                        visible.forEach { msg ->
                            msg.reactions.forEach { (emoji, who) ->
                                add(buildJsonObject { put("messageId", msg.id); put("emoji", emoji); put("count", who.size); put("userReacted", me.id in who) })
                            }
                        }
                    }
                })
            }
            m == "GET" && path == "realtime" -> MockResponse().withWebSocketUpgrade(Socket(auth(url.queryParameter("token")).id))
            else -> throw Fail(404, "NOT_FOUND", "No endpoint $m /$path")
        }
    }

    // MARK: - Accounts and tokens

    private fun auth(token: String?): User {
        val grant = accessTokens[token ?: throw Fail(401, "UNAUTHORIZED", "Token missing")] ?: throw Fail(401, "INVALID_TOKEN", "Unknown token")
        if (System.currentTimeMillis() >= grant.expiresAtMs) throw Fail(401, "TOKEN_EXPIRED", "Token expired")
        return users[grant.userId] ?: throw Fail(401, "INVALID_TOKEN", "Unknown user")
    }

    private fun issue(u: User, sessionId: String = uuid()): MockResponse {
        val expiresAtMs = System.currentTimeMillis() + tokenLifetimeSeconds * 1000
        val claims = buildJsonObject { put("sub", u.id); put("sid", sessionId); put("exp", expiresAtMs / 1000) }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val access = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), uuid()).joinToString(".") { b64.encodeToString(it.toByteArray()) }
        val refresh = uuid()
        accessTokens[access] = Grant(u.id, sessionId, expiresAtMs)
        refreshTokens[refresh] = Grant(u.id, sessionId, Long.MAX_VALUE)
        return reply(buildJsonObject {
            put("accessToken", access); put("refreshToken", refresh); put("expiresIn", tokenLifetimeSeconds)
            // An anonymous account has no email; the reply's user carries an empty one.
            putJsonObject("user") { put("id", u.id); put("email", u.email.orEmpty()); put("createdAt", u.createdAt.toString()) }
        })
    }

    private fun revoke(which: (Grant) -> Boolean) {
        accessTokens.values.removeIf(which)
        refreshTokens.values.removeIf(which)
    }

    private fun checkCredentials(email: String?, password: String) {
        if (email != null && !Regex("[^@\\s]+@[^@\\s]+").matches(email)) throw Fail(400, "INVALID_REQUEST", "Invalid email")
        if (email != null && users.values.any { it.email == email }) throw Fail(409, "EMAIL_TAKEN", "Email already registered")
        if (password.length < 6) throw Fail(400, "INVALID_REQUEST", "Password needs at least 6 characters")
    }

    private fun checkName(raw: String, self: User): String {
        val name = raw.trim().ifEmpty { throw Fail(400, "INVALID_REQUEST", "Display name missing") }
        if (users.values.any { it !== self && it.displayName.equals(name, true) }) throw Fail(409, "DISPLAY_NAME_TAKEN", "Display name taken")
        return name
    }

    /** The anonymous account becomes a full one and keeps its id, so everything it did stays. */
    private fun upgrade(b: JsonObject): MockResponse {
        val u = auth(b.s("anonymousAccessToken"))
        if (u.email != null) throw Fail(400, "INVALID_REQUEST", "Account is not anonymous")
        val email = b.s("email").trim().lowercase()
        checkCredentials(email, b.s("password"))
        val name = b.o("displayName")?.takeIf { it.isNotBlank() }?.let { checkName(it, u) }
        u.email = email
        u.password = b.s("password")
        if (name != null) u.displayName = name
        revoke { it.userId == u.id }
        return issue(u)
    }

    private fun deleteUser(u: User) {
        revoke { it.userId == u.id }
        convs.values.filter { u.id in it.members }.forEach { leave(it, u.id, null, "left") }
        convs.values.forEach { c -> c.messages.removeIf { it.senderId == u.id } }
        messages.values.removeIf { it.senderId == u.id }
        messages.values.forEach { msg -> msg.reactions.values.forEach { it.remove(u.id) }; msg.reactions.values.removeIf { it.isEmpty() } }
        devices.values.removeIf { it.userId == u.id }
        users.values.forEach { it.blocked.remove(u.id) }
        users.remove(u.id)
        sockets.filter { it.userId == u.id }.forEach { it.ws?.close(1000, "Account deleted") }
    }

    private fun presence(u: User, online: Boolean) {
        u.lastSeenAt = now()
        if (u.isOnline == online) return
        u.isOnline = online
        val contacts = convs.values.filter { u.id in it.members }.flatMap { it.members.keys }.toSet() - u.id
        toUsers(contacts, "presence") { put("userId", u.id); put("isOnline", online) }
    }

    private fun export(u: User) = buildJsonObject {
        putJsonObject("user") {
            put("id", u.id); put("email", u.email); put("displayName", u.displayName); put("createdAt", u.createdAt.toString())
        }
        putJsonArray("conversations") {
            convs.values.filter { u.id in it.members }.forEach { add(convJson(it, u)) }
        }
        putJsonArray("messages") { messages.values.filter { it.senderId == u.id }.sortedBy { it.createdAt }.forEach { add(messageJson(it, u.id)) } }
        putJsonArray("reactions") {
            messages.values.forEach { msg ->
                msg.reactions.filterValues { u.id in it }.keys.forEach { add(buildJsonObject { put("messageId", msg.id); put("emoji", it) }) }
            }
        }
        put("blockedUsers", blockedJson(u))
        putJsonArray("deviceTokens") {
            devices.values.filter { it.userId == u.id }.forEach { add(buildJsonObject { put("token", it.token); put("platform", it.platform); put("app", it.app) }) }
        }
    }

    private fun blockedJson(u: User) = JsonArray(u.blocked.map { (id, at) ->
        buildJsonObject { put("userId", id); put("displayName", users[id]?.displayName); put("blockedAt", at.toString()) }
    })

    // MARK: - Conversations and messages

    private fun member(conversationId: String, u: User): Pair<Conv, Member> {
        val c = convs[conversationId] ?: throw Fail(404, "NOT_FOUND", "No such conversation")
        return c to (c.members[u.id] ?: throw Fail(403, "FORBIDDEN", "Not a member"))
    }

    private fun requireAdmin(c: Conv, mine: Member) {
        if (c.type != "group") throw Fail(400, "INVALID_REQUEST", "Not a group")
        if (!mine.isAdmin || mine.status != "accepted") throw Fail(403, "FORBIDDEN", "Only admins manage members")
    }

    /** The pair's one DM: made on first use, the caller accepted and the other invited (pending). */
    private fun directConversation(me: User, otherId: String): MockResponse {
        val other = users[otherId] ?: throw Fail(404, "USER_NOT_FOUND", "No such user")
        if (other.id == me.id) throw Fail(400, "INVALID_REQUEST", "Cannot message yourself")
        var c = convs.values.find { it.type == "direct" && it.pair == setOf(me.id, other.id) }
        val isBlocked = other.id in me.blocked || me.id in other.blocked
        val isNew = c == null && !isBlocked
        if (!isBlocked) {
            if (c == null) c = Conv(uuid(), "direct", null, setOf(me.id, other.id), now()).also { convs[it.id] = it }
            c.members.getOrPut(me.id) { Member(me.id, "accepted", false, null, now()) }.status = "accepted"
            if (other.id !in c.members) {
                c.members[other.id] = Member(other.id, "pending", false, me.id, now())
                invite(c, other.id, me)
            }
        }
        return reply(buildJsonObject { put("conversationId", c?.id.orEmpty()); put("isNew", isNew); put("isBlocked", isBlocked) })
    }

    private fun createGroup(me: User, b: JsonObject): MockResponse {
        val name = b.s("name").trim().ifEmpty { throw Fail(400, "INVALID_REQUEST", "Group name missing") }
        val ids = b["memberIds"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty().toSet() - me.id
        ids.forEach { if (it !in users) throw Fail(404, "USER_NOT_FOUND", "No such user: $it") }
        val c = Conv(uuid(), "group", name, emptySet(), now()).also { convs[it.id] = it }
        c.members[me.id] = Member(me.id, "accepted", true, null, c.createdAt)
        ids.forEach {
            c.members[it] = Member(it, "pending", false, me.id, c.createdAt)
            invite(c, it, me)
        }
        return reply(buildJsonObject { put("id", c.id); put("conversationId", c.id) }, 201)
    }

    private fun sendMessage(me: User, conversationId: String, b: JsonObject): MockResponse {
        val (c, mine) = member(conversationId, me)
        if (mine.status != "accepted") throw Fail(403, "FORBIDDEN", "Conversation not accepted")
        if (c.type == "direct" && c.pair.any { id -> id != me.id && (id in me.blocked || me.id in users[id]?.blocked.orEmpty()) }) {
            throw Fail(403, "FORBIDDEN", "User blocked")
        }
        val type = b.o("message_type") ?: "text"
        val content = b.o("content")
        if (type == "text" && content.isNullOrBlank()) throw Fail(400, "INVALID_REQUEST", "Empty message")
        val msg = Msg(uuid(), c, me.id, type, content, b["message_data"] as? JsonObject, now())
        c.messages += msg
        messages[msg.id] = msg
        sockets.filter { c.id in it.subs && it.userId in c.members }.forEach { s -> s.send("new_message") { put("message", messageJson(msg, s.userId)) } }
        return reply(buildJsonObject { put("id", msg.id); put("message_id", msg.id) }, 201)
    }

    /** Removes a member; a group left without an admin gets its longest accepted member as admin. */
    private fun leave(c: Conv, userId: String, by: String?, action: String) {
        c.members.remove(userId) ?: return
        if (c.type == "group" && c.members.values.none { it.isAdmin }) c.members.values.firstOrNull { it.status == "accepted" }?.isAdmin = true
        sockets.filter { it.userId == userId }.forEach { it.subs.remove(c.id) }
        membership(c, c.members.keys + userId, userId, by, action)
        if (c.members.isEmpty()) {
            convs.remove(c.id)
            c.messages.forEach { messages.remove(it.id) }
        }
    }

    private fun convJson(c: Conv, viewer: User): JsonObject {
        val mine = c.members.getValue(viewer.id)
        val others = c.members.values.filter { it.userId != viewer.id && it.status != "declined" }.mapNotNull { users[it.userId] }
        val otherId = c.pair.firstOrNull { it != viewer.id }
        val last = c.messages.lastOrNull()
        return buildJsonObject {
            put("conversationId", c.id); put("type", c.type)
            put("name", if (c.type == "group") c.name else users[otherId]?.displayName)
            if (last != null) {
                put("lastMessage", last.content?.takeIf { it.isNotEmpty() } ?: last.data?.get("fallback")?.jsonPrimitive?.contentOrNull)
                put("lastMessageAt", last.createdAt.toString())
            }
            put("unreadCount", c.messages.count { it.senderId != viewer.id && mine.lastReadAt.let { t -> t == null || it.createdAt > t } })
            putJsonArray("memberNames") { others.mapNotNull { it.displayName }.forEach { add(JsonPrimitive(it)) } }
            put("isOnline", others.any { it.isOnline })
            put("otherUserId", otherId)
            put("messageCount", c.messages.size)
            put("memberStatus", mine.status)
            put("invitedBy", mine.invitedBy)
            put("invitedByName", mine.invitedBy?.let { users[it]?.displayName })
        }
    }

    /** Another's message is read once the viewer read past it; the viewer's own once any other member did. */
    private fun messageJson(msg: Msg, viewerId: String) = buildJsonObject {
        val readers = msg.conv.members.values.filter { if (msg.senderId == viewerId) it.userId != viewerId else it.userId == viewerId }
        put("messageId", msg.id); put("conversationId", msg.conv.id); put("senderId", msg.senderId)
        put("senderName", users[msg.senderId]?.displayName); put("content", msg.content); put("messageType", msg.type)
        if (msg.data != null) put("messageData", msg.data)
        put("createdAt", msg.createdAt.toString())
        put("isMine", msg.senderId == viewerId)
        put("isRead", readers.any { r -> r.lastReadAt.let { it != null && it >= msg.createdAt } })
    }

    // MARK: - Realtime

    private fun invite(c: Conv, userId: String, by: User) = toUsers(setOf(userId), "invite") {
        put("conversationId", c.id); put("conversationType", c.type); put("groupName", c.name.orEmpty())
        put("inviterId", by.id); put("inviterName", by.displayName)
    }

    private fun membership(c: Conv, to: Set<String>, userId: String, otherUserId: String?, action: String) = toUsers(to, "membership") {
        put("conversationId", c.id); put("userId", userId); put("otherUserId", otherUserId); put("action", action)
    }

    /** Events about a user reach every open socket of the given users. */
    private fun toUsers(userIds: Set<String>, type: String, fields: JsonObjectBuilder.() -> Unit) =
        sockets.filter { it.userId in userIds }.forEach { it.send(type, fields) }

    /** Events inside a conversation reach the members' sockets that subscribed to it, except [except]'s. */
    private fun toConversation(c: Conv, except: String, type: String, fields: JsonObjectBuilder.() -> Unit) =
        sockets.filter { c.id in it.subs && it.userId != except && it.userId in c.members }.forEach { it.send(type, fields) }

    private fun frame(s: Socket, text: String) {
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        when (o.o("type")) {
            "ping" -> s.send("pong") {}
            "subscribe" -> o["conversationIds"]?.jsonArray?.map { it.jsonPrimitive.content }
                ?.filter { convs[it]?.members?.containsKey(s.userId) == true }?.let { s.subs.addAll(it) }
            "unsubscribe" -> s.subs.remove(o.o("conversationId"))
            "typing" -> {
                val c = convs[o.o("conversationId")] ?: return
                if (c.members[s.userId]?.status != "accepted") return
                toConversation(c, s.userId, "typing") { put("conversationId", c.id); put("userId", s.userId); put("userName", users[s.userId]?.displayName) }
            }
        }
    }

    private inner class Socket(val userId: String) : WebSocketListener() {
        var ws: WebSocket? = null
        val subs = mutableSetOf<String>()

        fun send(type: String, fields: JsonObjectBuilder.() -> Unit) {
            ws?.send(buildJsonObject { put("type", type); fields() }.toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { ws = webSocket; sockets.add(this) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { frame(this, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { sockets.remove(this) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { sockets.remove(this) }
        }
    }

    // MARK: - Helpers

    private fun JsonObject.o(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.s(key: String): String = o(key) ?: throw Fail(400, "INVALID_REQUEST", "$key missing")

    private fun reply(body: JsonElement, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun done() = MockResponse().setResponseCode(204)

    private fun uuid() = UUID.randomUUID().toString()

    /** Strictly increasing, so messages and read marks keep their order. */
    private fun now(): Instant = Instant.now().let { if (it > lastInstant) it else lastInstant.plusNanos(1_000) }.also { lastInstant = it }
}
