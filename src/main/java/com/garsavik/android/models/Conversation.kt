/*
 * Holds one conversation decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties whose null defaults let absent keys decode as null. The computed properties below
 * combine the server fields with a member status that is never serialized.
 */
package com.garsavik.android.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Conversation(
    @SerialName("conversation_id") val conversationId: String,
    val name: String? = null,
    val type: ConversationType,
    @SerialName("unread_count") val unreadCount: Int? = null,
    @SerialName("last_message") val lastMessage: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("last_message_sender") val lastMessageSender: String? = null,
    @SerialName("is_online") val isOnline: Boolean? = null,
    @SerialName("member_names") val memberNames: List<String>? = null,
    @SerialName("is_group") private val _isGroup: Boolean? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    @SerialName("other_user_id") val otherUserId: String? = null,

    /* Local only — not serialized. */
    @Transient val memberStatus: ConversationMemberStatus? = null,

    /* Invitation fields. */
    @SerialName("invited_by") val invitedBy: String? = null,
    @SerialName("invited_by_name") val invitedByName: String? = null,
) {
    /**
     * An explicit is_group value takes priority over type; only when it is absent does type
     * decide, so null with GROUP gives true.
     */
    val isGroup: Boolean
        get() = _isGroup ?: (type == ConversationType.GROUP)

    /**
     * Decoded instances have a null memberStatus, so this and isDeclined stay false until a status
     * is set locally, for example through copy.
     */
    val isPending: Boolean
        get() = memberStatus == ConversationMemberStatus.PENDING

    val isDeclined: Boolean
        get() = memberStatus == ConversationMemberStatus.DECLINED
}
