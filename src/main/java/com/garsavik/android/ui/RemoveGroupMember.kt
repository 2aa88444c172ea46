/*
 * Removes one member from a group conversation by passing its id to the service's leaveGroup, then
 * on success reloads the member list and notifies the caller.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.GroupMember
import com.garsavik.android.services.MessagingService

internal suspend fun removeGroupMember(
    messagingService: MessagingService,
    conversationId: String,
    memberId: String,
    onMembersChanged: () -> Unit,
    members: androidx.compose.runtime.MutableState<List<GroupMember>>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    val success = messagingService.leaveGroup(conversationId, memberId)
    // On failure the shown members stay as they were.
    if (!success) error.value = "Kunde inte ta bort medlemmen" else {
        members.value = messagingService.getGroupMembers(conversationId)
        onMembersChanged()
    }
}
