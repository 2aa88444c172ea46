/*
 * Wraps the chat backend's REST endpoints as suspend functions that switch to the IO dispatcher,
 * build a JSON body with buildJsonObject and pass it to one of the HTTP helpers at the bottom. The
 * helpers share one OkHttpClient, one Json instance and one media type. Each builds its URL from
 * BASE_URL plus a path, adds a Bearer header only when a token is given, and runs the call
 * synchronously. Typed helpers read the body, send non-2xx codes to handleError and decode the
 * text into the reified result type, while the Void helpers only check the status. handleError
 * always throws, first trying the server's error code and then falling back on the HTTP status.
 */
package com.garsavik.android.services

import com.garsavik.android.models.Conversation
import com.garsavik.android.models.GroupMember
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageReaction
import com.garsavik.android.models.UserSearchResult
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import timber.log.Timber

// ---- Conversion extensions ----

fun List<BabbelConversation>.toConversations(): List<Conversation> = map { it.toConversation() }
/**
 * Each mapper keeps list order and length by calling the element's own converter once per item,
 * and an empty list gives an empty list.
 */
fun List<BabbelMessage>.toMessages(): List<Message> = map { it.toMessage() }
fun List<BabbelGroupMember>.toGroupMembers(): List<GroupMember> = map { it.toGroupMember() }
fun List<BabbelUserSearchResult>.toUserSearchResults(): List<UserSearchResult> = map { it.toUserSearchResult() }
fun List<BabbelMessageReaction>.toMessageReactions(): List<MessageReaction> = map { it.toMessageReaction() }

/**
 * HTTP client for the Babbel API.
 */
object BabbelApiClient {

    /**
     * The system property is read on every access rather than once, so changing
     * garsavik.chatApiUrl at runtime redirects all later requests, and the built-in default
     * applies when the property is unset. Every path appended to it begins with a slash.
     */
    internal val BASE_URL get() = System.getProperty("garsavik.chatApiUrl", "https://api-prod.chat-backend.example/v1")

    /**
     * Every request in this object and in the extension uses this client. Connect, read and write
     * each wait up to 30 seconds, and a timeout surfaces as an exception from execute() that no
     * helper catches, so it reaches the caller unchanged.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    internal val json = Json {
        // With ignoreUnknownKeys, extra fields in server replies are skipped instead of failing
        // the decode, so the models only need the fields they read.
        ignoreUnknownKeys = true
        // Lenient mode also accepts loosely formatted JSON, such as unquoted keys or string
        // values, when decoding.
        isLenient = true
    }

    internal val jsonMediaType = "application/json".toMediaType()

    // MARK: - Auth

    suspend fun signup(email: String, password: String): BabbelAuthResponse = withContext(Dispatchers.IO) {
        // No accessToken is passed, so no Authorization header is sent. The reply must decode to
        // BabbelAuthResponse, otherwise a DecodingError is thrown.
        post("/auth/signup", body = buildJsonObject {
            put("email", email)
            put("password", password)
        })
    }

    suspend fun signInAnonymously(): BabbelAuthResponse = withContext(Dispatchers.IO) {
        // An empty JSON object is still sent, because post always serializes a body. The result
        // type comes from the declared return type through post's reified parameter.
        post("/auth/anonymous", body = buildJsonObject {})
    }

    /**
     * Here the anonymous token travels inside the body. Member functions win over extensions, so a
     * call with four non-null Strings reaches this one, and the extension of the same name is
     * chosen only when a nullable token or display name is passed.
     */
    suspend fun upgradeAnonymous(anonymousAccessToken: String, email: String, password: String, displayName: String): BabbelAuthResponse = withContext(Dispatchers.IO) {
        post("/auth/upgrade-anonymous", body = buildJsonObject {
            put("anonymousAccessToken", anonymousAccessToken)
            put("email", email)
            put("password", password)
            put("displayName", displayName)
        })
    }

    suspend fun login(email: String, password: String): BabbelAuthResponse = withContext(Dispatchers.IO) {
        post("/auth/login", body = buildJsonObject {
            put("email", email)
            put("password", password)
        })
    }

    /**
     * The call is made without an Authorization header, so the refresh token in the body is the
     * only credential sent.
     */
    suspend fun refresh(refreshToken: String): BabbelAuthResponse = withContext(Dispatchers.IO) {
        post("/auth/refresh", body = buildJsonObject {
            put("refreshToken", refreshToken)
        })
    }

    /**
     * postVoid ignores any reply body, so every 2xx status succeeds and every other status goes
     * through handleError.
     */
    suspend fun logout(accessToken: String) = withContext(Dispatchers.IO) {
        postVoid("/auth/logout", body = buildJsonObject {}, accessToken = accessToken)
    }

    /**
     * Unlike the other authenticated Void-style calls, this one decodes a BabbelAuthResponse from
     * the reply, so a success with an empty body throws IOException.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String, accessToken: String): BabbelAuthResponse = withContext(Dispatchers.IO) {
        post("/auth/change-password", body = buildJsonObject {
            put("currentPassword", currentPassword)
            put("newPassword", newPassword)
        }, accessToken = accessToken)
    }

    /**
     * Sends a DELETE that carries a JSON body through deleteWithBody, because the password and
     * confirmation have to reach the server. Nothing is returned on success.
     */
    suspend fun deleteAccount(password: String, confirmation: String, accessToken: String) = withContext(Dispatchers.IO) {
        deleteWithBody("/auth/delete-account", body = buildJsonObject {
            put("password", password)
            put("confirmation", confirmation)
        }, accessToken = accessToken)
    }

    suspend fun signInWithGoogle(idToken: String): BabbelAuthResponse = withContext(Dispatchers.IO) {
        post("/auth/google", body = buildJsonObject {
            put("idToken", idToken)
        })
    }

    suspend fun signInWithApple(idToken: String, nonce: String): BabbelAuthResponse = withContext(Dispatchers.IO) {
        post("/auth/apple", body = buildJsonObject {
            put("idToken", idToken)
            put("nonce", nonce)
        })
    }

    suspend fun refreshSupabaseSession(refreshToken: String): BabbelAuthResponse = withContext(Dispatchers.IO) {
        post("/auth/refresh-supabase-session", body = buildJsonObject {
            put("refreshToken", refreshToken)
        })
    }

    // MARK: - User Profile

    suspend fun getProfile(userId: String, accessToken: String): BabbelProfile = withContext(Dispatchers.IO) {
        get("/user/$userId/profile", accessToken = accessToken)
    }

    /**
     * PATCH to the display-name sub-path. The userId is interpolated into the path without
     * encoding, so it must already be path-safe.
     */
    suspend fun updateProfile(userId: String, displayName: String, accessToken: String) = withContext(Dispatchers.IO) {
        patchVoid("/user/$userId/display-name", body = buildJsonObject {
            put("displayName", displayName)
        }, accessToken = accessToken)
    }

    /**
     * The name is URL-encoded as UTF-8 form data, so "a b&c" is sent as "a+b%26c". No token is
     * attached, and the available flag of the reply is returned.
     */
    suspend fun checkDisplayNameAvailable(name: String): Boolean = withContext(Dispatchers.IO) {
        val response = get<AvailabilityResponse>("/user/check-display-name?name=${java.net.URLEncoder.encode(name, "UTF-8")}")
        response.available
    }

    /**
     * The ids are sent as a JSON string array, for example ["u1","u2"], and the map from the reply
     * is returned as is. An empty list still makes the request.
     */
    suspend fun getDisplayNames(userIds: List<String>): Map<String, String> = withContext(Dispatchers.IO) {
        val response = post<DisplayNamesResponse>("/user/display-names", body = buildJsonObject {
            put("userIds", JsonArray(userIds.map { JsonPrimitive(it) }))
        })
        response.displayNames
    }

    suspend fun searchUsers(query: String, accessToken: String): List<BabbelUserSearchResult> = withContext(Dispatchers.IO) {
        // Same form encoding as checkDisplayNameAvailable, so spaces become '+' and reserved
        // characters are percent-escaped before the query goes into the URL.
        val encoded = java.net.URLEncoder.encode(query, "UTF-8")
        val response = get<BabbelSearchUsersResponse>("/user/search?q=$encoded", accessToken = accessToken)
        response.users
    }

    // MARK: - Presence

    suspend fun updatePresence(accessToken: String) = withContext(Dispatchers.IO) {
        // Presence is set with an empty-body PUT, and setOffline below clears it with a DELETE on
        // the same path.
        putVoid("/user/presence", body = buildJsonObject {}, accessToken = accessToken)
    }

    suspend fun setOffline(accessToken: String) = withContext(Dispatchers.IO) {
        deleteVoid("/user/presence", accessToken = accessToken)
    }

    // MARK: - Conversations

    suspend fun getConversations(accessToken: String, status: String = "accepted"): List<BabbelConversation> = withContext(Dispatchers.IO) {
        // status goes into the query string unencoded and defaults to "accepted".
        val response = get<BabbelConversationsResponse>("/conversations?status=$status", accessToken = accessToken)
        response.conversations
    }

    suspend fun getMessageRequestsCount(accessToken: String): Int = withContext(Dispatchers.IO) {
        // Counts pending requests by fetching the whole pending list and taking its size, so both
        // the transfer and the work grow with the number of pending conversations.
        val response = get<BabbelConversationsResponse>("/conversations?status=pending", accessToken = accessToken)
        response.conversations.size
    }

    suspend fun acceptConversation(conversationId: String, accessToken: String) = withContext(Dispatchers.IO) {
        // Accept and decline both send PATCH with an empty JSON object. Only the final path
        // segment differs.
        patchVoid("/conversations/$conversationId/accept", body = buildJsonObject {}, accessToken = accessToken)
    }

    suspend fun declineConversation(conversationId: String, accessToken: String) = withContext(Dispatchers.IO) {
        patchVoid("/conversations/$conversationId/decline", body = buildJsonObject {}, accessToken = accessToken)
    }

    /**
     * Returns the whole decoded reply instead of an id, so callers read the conversation from
     * BabbelDMCreateResponse.
     */
    suspend fun getOrCreateDM(otherUserId: String, accessToken: String): BabbelDMCreateResponse = withContext(Dispatchers.IO) {
        post("/conversations/dm", body = buildJsonObject {
            put("userId", otherUserId)
        }, accessToken = accessToken)
    }

    /**
     * Builds its request inline instead of calling post, because a 204 reply has no body. In that
     * case the group id is taken from the last segment of the Location header, so a Location
     * ending in /conversations/abc123 yields abc123.
     */
    suspend fun createGroup(name: String, memberIds: List<String>, accessToken: String): String = withContext(Dispatchers.IO) {
        val path = "/conversations/group"
        val reqBody = buildJsonObject {
            put("name", name)
            put("memberIds", JsonArray(memberIds.map { JsonPrimitive(it) }))
        }
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .post(json.encodeToString(JsonObject.serializer(), reqBody).toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        // The body is read before the status check so that handleError can parse the server's
        // error payload.
        val body = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, body, path)
        }

        // Handle 204 No Content — extract groupId from Location header
        if (response.code == 204) {
            // A missing Location header becomes an empty string, and a header ending in '/' also
            // gives an empty id. Both fall through to the body check, which throws IOException for
            // a 204 without a body.
            val location = response.header("Location") ?: ""
            val groupId = location.substringAfterLast("/")
            if (groupId.isNotEmpty()) return@withContext groupId
        }

        if (body == null || body.isEmpty()) {
            throw IOException("Empty response from $path")
        }

        return@withContext try {
            val resp = json.decodeFromString<BabbelConversationCreateResponse>(body)
            val id = resp.id
            // The id field is preferred, then conversationId. The ServerError thrown when both are
            // missing is caught by the clause below and rethrown as a DecodingError whose message
            // includes it.
            id ?: resp.conversationId ?: throw BabbelApiError.ServerError("No group ID in response")
        } catch (e: Exception) {
            throw BabbelApiError.DecodingError("Failed to decode group response: ${e.message}")
        }
    }

    // MARK: - Messages

    suspend fun getMessages(conversationId: String, limit: Int = 50, accessToken: String): List<BabbelMessage> = withContext(Dispatchers.IO) {
        // limit defaults to 50 and is placed directly in the query string.
        val response = get<BabbelMessagesResponse>("/conversations/$conversationId/messages?limit=$limit", accessToken = accessToken)
        response.messages
    }

    suspend fun sendMessage(conversationId: String, content: String, messageType: String = "text", messageData: JsonObject? = null, accessToken: String): String = withContext(Dispatchers.IO) {
        val response = post<BabbelMessageResponse>(
                path = "/conversations/$conversationId/messages",
                body = buildJsonObject {
                    // message_type and content are always sent.
                    put("message_type", messageType)
                    put("content", content)
                    // Optional message_data param
                    if (messageData != null) put("message_data", messageData)
                },
                accessToken = accessToken
        )
        // The id is accepted under id or message_id, checked in that order. If both are absent a
        // ServerError is thrown.
        response.id ?: response.message_id ?: throw BabbelApiError.ServerError("No message ID in response")
    }

    suspend fun markMessagesRead(conversationId: String, accessToken: String) = withContext(Dispatchers.IO) {
        // Marks the conversation read with an empty-body PUT, and any reply body is ignored.
        putVoid("/conversations/$conversationId/read", body = buildJsonObject {}, accessToken = accessToken)
    }

    // MARK: - Group Management

    suspend fun getGroupMembers(conversationId: String, accessToken: String): List<BabbelGroupMember> = withContext(Dispatchers.IO) {
        val response = get<BabbelGroupMembersResponse>("/conversations/$conversationId/members", accessToken = accessToken)
        response.members
    }

    suspend fun addGroupMember(conversationId: String, userId: String, accessToken: String) = withContext(Dispatchers.IO) {
        postVoid(
                path = "/conversations/$conversationId/members",
                body = buildJsonObject { put("userId", userId) },
                accessToken = accessToken
        )
    }

    /**
     * One DELETE covers leaving, removing another member and blocking. For example, conversationId
     * c1, removeUserId u2 and block true give /conversations/c1/members/u2?block=true, while the
     * defaults give /conversations/c1/members.
     */
    suspend fun leaveGroup(conversationId: String, accessToken: String, removeUserId: String? = null, block: Boolean = false) = withContext(Dispatchers.IO) {
        val blockParam = if (block) "?block=true" else ""
        val userPart = if (removeUserId != null) "/$removeUserId" else ""
        deleteVoid("/conversations/$conversationId/members$userPart$blockParam", accessToken = accessToken)
    }

    // MARK: - Blocked Users

    suspend fun getBlockedUsers(accessToken: String): List<BabbelBlockedUser> = withContext(Dispatchers.IO) {
        val response = get<BabbelBlockedUsersResponse>("/blocked-users", accessToken = accessToken)
        response.blockedUsers
    }

    suspend fun blockUser(userId: String, accessToken: String) = withContext(Dispatchers.IO) {
        // Blocking is a POST to the collection, and unblockUser below is a DELETE on the user's
        // sub-path.
        postVoid("/blocked-users", body = buildJsonObject { put("userId", userId) }, accessToken = accessToken)
    }

    suspend fun unblockUser(userId: String, accessToken: String) = withContext(Dispatchers.IO) {
        deleteVoid("/blocked-users/$userId", accessToken = accessToken)
    }

    // MARK: - Reactions

    suspend fun toggleReaction(messageId: String, emoji: String, accessToken: String): Boolean = withContext(Dispatchers.IO) {
        // Returns the added field of the reply unchanged. message_id and emoji use snake_case keys
        // here, unlike the camelCase userId used by the member and block calls.
        val response = post<ReactionToggleResponse>(
            "/reactions/toggle",
            body = buildJsonObject {
                put("message_id", messageId)
                put("emoji", emoji)
            },
            accessToken = accessToken
        )
        response.added
    }

    suspend fun getReactions(messageIds: List<String>, accessToken: String): List<BabbelMessageReaction> = withContext(Dispatchers.IO) {
        // Fetches reactions for several messages in one POST by sending their ids as a JSON array
        // under message_ids.
        val response = post<BabbelReactionsResponse>(
            "/reactions/batch",
            body = buildJsonObject {
                put("message_ids", JsonArray(messageIds.map { JsonPrimitive(it) }))
            },
            accessToken = accessToken
        )
        response.reactions
    }

    // MARK: - Push Tokens

    suspend fun registerDeviceToken(token: String, platform: String = "android", app: String = "garsavik", accessToken: String): DeviceTokenResponse = withContext(Dispatchers.IO) {
        // The reply is decoded into DeviceTokenResponse, so a success with an empty body throws
        // IOException.
        post(
                path = "/user/device-token",
                body = buildJsonObject {
                    // app and platform default to "garsavik" and "android". Callers only need
                    // to supply the token.
                    put("app", app)
                    put("token", token)
                    put("platform", platform)
                },
                accessToken = accessToken
        )
    }

    suspend fun unregisterDeviceToken(token: String, accessToken: String) = withContext(Dispatchers.IO) {
        // The token is identified in the DELETE body rather than in the path.
        deleteWithBody(
                path = "/user/device-token",
                body = buildJsonObject { put("token", token) },
                accessToken = accessToken
        )
    }

    // MARK: - GDPR

    suspend fun exportUserData(accessToken: String): ByteArray = withContext(Dispatchers.IO) {
        // Returns raw bytes instead of decoded JSON, so it skips the typed helpers and builds its
        // own GET.
        val url = "$BASE_URL/user/export"
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            // null is passed as the body, so handleError skips parsing an error payload and maps
            // only the status code. The full URL is passed instead of the path, so the log shows
            // it.
            handleError(response.code, null, url)
        }
        // A missing body throws IOException, while an empty body yields an empty array.
        response.body?.bytes() ?: throw IOException("Empty export response")
    }

    // MARK: - HTTP Helpers

    private suspend inline fun <reified T> get(path: String, accessToken: String? = null): T {
        // Inline with a reified T, so decodeFromString resolves T's serializer at each call site
        // from the caller's declared result type.
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .get()
            .addHeader("Content-Type", "application/json")
        // The header is added only for a non-null token, so unauthenticated endpoints send no
        // Authorization at all.
        if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        // The full body is read as text before the status check so that error payloads reach
        // handleError.
        val body = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, body, path)
        }

        // This point is reached only on success, so a 2xx with no body, such as 204, throws
        // IOException here.
        if (body == null || body.isEmpty()) {
            throw IOException("Empty response from $path")
        }

        return try {
            json.decodeFromString<T>(body)
        } catch (e: Exception) {
            // A decode failure logs the path and the whole body, then is rethrown as DecodingError
            // with the parser's message.
            Timber.e("Decode error for $path: ${e.message}")
            Timber.e("Response: $body")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }

    /**
     * Follows the same read, check and decode order as get, with the JsonObject serialized as the
     * request body.
     */
    private suspend inline fun <reified T> post(path: String, body: JsonObject, accessToken: String? = null): T {
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .post(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
        if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, responseBody, path)
        }

        if (responseBody == null || responseBody.isEmpty()) {
            throw IOException("Empty response from $path")
        }

        return try {
            json.decodeFromString<T>(responseBody)
        } catch (e: Exception) {
            Timber.e("Decode error for $path: ${e.message}")
            Timber.e("Response: $responseBody")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }

    @PublishedApi
    internal suspend fun postVoid(path: String, body: JsonObject, accessToken: String? = null) {
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .post(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
        if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        handleVoidResponse(response, path)
    }

    /**
     * Typed PUT that uses the same read, check and decode order as post.
     */
    private suspend inline fun <reified T> put(path: String, body: JsonObject, accessToken: String? = null): T {
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .put(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
        if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, responseBody, path)
        }

        if (responseBody == null || responseBody.isEmpty()) {
            throw IOException("Empty response from $path")
        }

        return try {
            json.decodeFromString<T>(responseBody)
        } catch (e: Exception) {
            Timber.e("Decode error for $path: ${e.message}")
            Timber.e("Response: $responseBody")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }

    private suspend fun putVoid(path: String, body: JsonObject, accessToken: String? = null) {
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .put(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
        if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        handleVoidResponse(response, path)
    }

    @PublishedApi
    internal suspend fun patchVoid(path: String, body: JsonObject, accessToken: String? = null) {
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .patch(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
        if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        handleVoidResponse(response, path)
    }

    @PublishedApi
    internal suspend fun deleteVoid(path: String, accessToken: String? = null) {
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .delete()
            .addHeader("Content-Type", "application/json")
        if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        handleVoidResponse(response, path)
    }

    /**
     * OkHttp's delete(RequestBody) overload is used so that a JSON payload travels with the
     * DELETE.
     */
    @PublishedApi
    internal suspend fun deleteWithBody(path: String, body: JsonObject, accessToken: String? = null) {
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .delete(json.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
        if (accessToken != null) builder.addHeader("Authorization", "Bearer $accessToken")

        val response = client.newCall(builder.build()).execute()
        handleVoidResponse(response, path)
    }

    /**
     * Applies the typed helpers' read, check and decode steps to a Response that has already been
     * executed.
     */
    private inline fun <reified T> handleResponse(response: Response, path: String): T {
        val body = response.body?.string()

        if (!response.isSuccessful) {
            handleError(response.code, body, path)
        }

        if (body == null || body.isEmpty()) {
            throw IOException("Empty response from $path")
        }

        return try {
            json.decodeFromString<T>(body)
        } catch (e: Exception) {
            Timber.e("Decode error for $path: ${e.message}")
            Timber.e("Response: $body")
            throw BabbelApiError.DecodingError(e.message ?: "Failed to decode response")
        }
    }

    private fun handleVoidResponse(response: Response, path: String) {
        // The body is read before closing, so its text is still available for handleError. Closing
        // releases the connection, and code and isSuccessful stay readable afterwards.
        val body = response.body?.string()
        response.close()

        if (!response.isSuccessful) {
            handleError(response.code, body, path)
        }
    }

    @PublishedApi
    internal fun handleError(statusCode: Int, responseBody: String?, path: String): Nothing {
        Timber.e("Babbel API error $statusCode for $path: $responseBody")

        if (responseBody != null) {
            try {
                val errorResponse = json.decodeFromString<BabbelErrorResponse>(responseBody)
                // First tries the server's error object with code and message. The mapped error is
                // thrown inside the try, so the BabbelApiError clause catches it and rethrows it
                // unchanged.
                throw mapError(errorResponse.error.code, errorResponse.error.message, statusCode)
            } catch (e: BabbelApiError) {
                throw e
            } catch (e: Exception) {
                // Could not parse error response, fall through
            }
        }

        // Fallback by status alone. A 401 with an HTML body becomes JwtExpired, and a 500 becomes
        // ServerError("Request failed with status 500").
        throw when (statusCode) {
            401 -> BabbelApiError.JwtExpired
            403 -> BabbelApiError.Forbidden
            404 -> BabbelApiError.NotFound("Resource not found")
            else -> BabbelApiError.ServerError("Request failed with status $statusCode")
        }
    }

    private fun mapError(code: String, message: String, statusCode: Int): BabbelApiError {
        // Codes are matched exactly and case-sensitively. UNAUTHORIZED becomes JwtExpired only
        // with status 401 and Unauthorized otherwise, TOKEN_EXPIRED and INVALID_TOKEN always
        // become JwtExpired, and unknown codes keep the server message in a ServerError.
        return when (code) {
            "UNAUTHORIZED" -> if (statusCode == 401) BabbelApiError.JwtExpired else BabbelApiError.Unauthorized
            "TOKEN_EXPIRED" -> BabbelApiError.JwtExpired
            "INVALID_TOKEN" -> BabbelApiError.JwtExpired
            "INVALID_CREDENTIALS" -> BabbelApiError.InvalidCredentials
            "INVALID_PASSWORD" -> BabbelApiError.InvalidCredentials
            "EMAIL_TAKEN" -> BabbelApiError.EmailTaken
            "DISPLAY_NAME_TAKEN" -> BabbelApiError.DisplayNameTaken
            "USER_NOT_FOUND" -> BabbelApiError.UserNotFound
            "FORBIDDEN" -> BabbelApiError.Forbidden
            "NOT_FOUND" -> BabbelApiError.NotFound(message)
            "INVALID_REQUEST" -> BabbelApiError.InvalidRequest(message)
            else -> BabbelApiError.ServerError(message)
        }
    }
}
