/*
 * Shows each selected user as a small chip with a close icon and toggles that user in the shared
 * selection when tapped. The chip reads its user from items by index, and toggleSelectedMember
 * replaces the selection state's list with a new one.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsavik.android.models.UserSearchResult

/**
 * Item content for the selected members in CreateGroupSheet: one chip per selected user.
 */
internal class SearchResultItemContent(
    private val items: List<UserSearchResult>,
    private val selectedMembers: androidx.compose.runtime.MutableState<List<UserSearchResult>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items; it is not checked here.
        val member = items[index]
        AssistChip(
            onClick = { toggleSelectedMember(selectedMembers, member) },
            label = { SearchResultChipLabel(member) },
            modifier = Modifier.height(32.dp),
            trailingIcon = icon,
        )
    }

    /**
     * Built once per instance and reused by every chip.
     */
    private val icon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Remove",
            Modifier
                .width(14.dp)
                .height(14.dp),
        )
    }
}

/**
 * Adds member to the selection, or drops every entry with its id when it is already selected.
 */
fun toggleSelectedMember(selectedMembers: androidx.compose.runtime.MutableState<List<UserSearchResult>>, member: UserSearchResult) {
    // Matching is by id, so a second object with an existing id counts as selected and removes
    // every entry with that id.
    selectedMembers.value = if (selectedMembers.value.any { it.id == member.id }) {
        selectedMembers.value.filter { it.id != member.id }
    } else {
        // Appending yields a new list, so the state value is replaced, not mutated.
        selectedMembers.value + member
    }
}

@Composable
fun SearchResultChipLabel(member: UserSearchResult) {
    Text(member.name, fontSize = 12.sp)
}
