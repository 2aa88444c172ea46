package com.garsavik.android.services

import com.garsavik.android.models.Conversation
import com.garsavik.android.models.GroupMember
import com.garsavik.android.models.Message
import com.garsavik.android.models.MessageReaction
import com.garsavik.android.models.UserSearchResult

// ---- Conversion extensions ----

fun List<BabbelConversation>.toConversations(): List<Conversation> = map { it.toConversation() }
/**
 * Each converter maps element by element, keeping order and size. An empty list gives an empty
 * list.
 */
fun List<BabbelMessage>.toMessages(): List<Message> = map { it.toMessage() }
fun List<BabbelGroupMember>.toGroupMembers(): List<GroupMember> = map { it.toGroupMember() }
fun List<BabbelUserSearchResult>.toUserSearchResults(): List<UserSearchResult> = map { it.toUserSearchResult() }
fun List<BabbelMessageReaction>.toMessageReactions(): List<MessageReaction> = map { it.toMessageReaction() }
