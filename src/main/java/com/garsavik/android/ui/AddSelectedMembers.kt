/*
 * Adds every selected user to a group conversation one at a time, then either reports an error or
 * reloads the member list, clears the selection and notifies the caller.
 */
package com.garsavik.android.ui

import com.garsavik.android.models.GroupMember
import com.garsavik.android.models.UserSearchResult
import com.garsavik.android.services.MessagingService

internal suspend fun addSelectedMembers(
    messagingService: MessagingService,
    conversationId: String,
    onMembersChanged: () -> Unit,
    selectedMembers: androidx.compose.runtime.MutableState<List<UserSearchResult>>,
    members: androidx.compose.runtime.MutableState<List<GroupMember>>,
    error: androidx.compose.runtime.MutableState<String?>,
    isAdding: androidx.compose.runtime.MutableState<Boolean>,
) {
    var allOk = true
    // A failed add does not stop the loop: with three users and the second failing, all three
    // requests are still sent.
    selectedMembers.value.forEach { user ->
        val ok = messagingService.addGroupMember(conversationId, user.id)
        if (!ok) allOk = false
    }
    if (!allOk) error.value = "Kunde inte lägga till alla medlemmar" else {
        members.value = messagingService.getGroupMembers(conversationId)
        selectedMembers.value = emptyList()
        onMembersChanged()
    }
    isAdding.value = false
}
