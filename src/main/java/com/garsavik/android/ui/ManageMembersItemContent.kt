/*
 * Shows each selected member as a chip in a lazy list, with a close icon. Each chip's click builds
 * a SelectedMemberChipAction, which passes the shared selection state and that member to
 * toggleSelectedMember.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsavik.android.models.UserSearchResult

// Lazy list item that shows one selected member as a chip.
class ManageMembersItemContent(
    private val items: List<UserSearchResult>,
    private val selectedMembers: MutableState<List<UserSearchResult>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or List.get throws IndexOutOfBoundsException; items is
        // fixed when the class is built.
        val selectedResult = items[index]
        // Remembering the action keyed on selectedResult reuses one action object across
        // recompositions until a different result sits at this index.
        AssistChip(
            onClick = remember(selectedResult) { SelectedMemberChipAction(selectedMembers, selectedResult) },
            label = { SelectedMemberChipLabel(selectedResult) },
            modifier = Modifier.height(32.dp),
            trailingIcon = { Icon(Icons.Default.Close, contentDescription = null) }
        )
    }
}

/**
 * Chip click: toggles the member, which for a chip on show means dropping it from the selection.
 */
class SelectedMemberChipAction(
    private val selectedMembers: MutableState<List<UserSearchResult>>,
    private val result: UserSearchResult
) : () -> Unit {
    override fun invoke() {
        // The MutableState holder is passed itself, not its list, so the toggle can read and
        // replace the current selection.
        toggleSelectedMember(selectedMembers, result)
    }
}

@Composable
fun SelectedMemberChipLabel(result: UserSearchResult) {
    // Shows only the member's name.
    Text(result.name, fontSize = 12.sp)
}
