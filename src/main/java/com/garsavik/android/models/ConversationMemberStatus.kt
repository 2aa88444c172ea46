package com.garsavik.android.models

/**
 * The caller's membership in a conversation, from the server's lowercase status
 * ("pending", "accepted", "declined") via valueOf(status.uppercase()).
 */
enum class ConversationMemberStatus {
    PENDING,
    ACCEPTED,
    DECLINED
}
