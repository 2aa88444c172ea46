/*
 * Fetches a conversation's group members from the messaging service into Compose state, then marks
 * the manage-members view as shown. The two top-level setters only assign the given value to the
 * given state.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.models.GroupMember
import com.garsavik.android.services.MessagingService

internal class LoadGroupMembers(
    private val messagingService: MessagingService,
    private val conversationId: String,
    private val existingMembers: MutableState<List<GroupMember>>,
    private val showManageMembers: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Suspends until the fetch returns; if it throws, neither state is written.
        setExistingMembers(existingMembers, messagingService.getGroupMembers(conversationId))
        // Runs only after the members are stored, so the flag never turns true for a failed fetch.
        setShowManageMembers(showManageMembers, true)
    }
}

fun setExistingMembers(state: MutableState<List<GroupMember>>, members: List<GroupMember>) {
    state.value = members
}

fun setShowManageMembers(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
