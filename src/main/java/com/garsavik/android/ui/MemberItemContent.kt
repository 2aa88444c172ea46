/*
 * Renders one group member as a chip in a lazy list, picked by index from the list held at
 * construction. An admin viewing someone else gets a chip with a close icon, whose click handler
 * is built from that member and the shared memberToRemove state. Everyone else gets a chip with a
 * no-op click and a status label. Both labels fall back to "Anonym" when a member has no display
 * name.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.android.models.GroupMember

internal class MemberItemContent(
    private val items: List<GroupMember>,
    private val currentUserId: String?,
    private val isCurrentUserAdmin: Boolean,
    private val memberToRemove: MutableState<GroupMember?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // If currentUserId is null, only a member whose userId is also null counts as the current
        // user.
        val isMemberCurrentUser = member.userId == currentUserId
        // Admins cannot remove themselves, so their own chip falls through to the plain status
        // chip.
        if (isCurrentUserAdmin && !isMemberCurrentUser) {
            AssistChip(
                onClick = remember(member) { SetMemberToRemove(member, memberToRemove) },
                label = { MemberRemoveLabel(member) },
                modifier = Modifier.height(32.dp),
                trailingIcon = {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            )
        } else {
            SuggestionChip(
                onClick = remember { { } },
                label = { MemberStatusLabel(member, isMemberCurrentUser) },
                modifier = Modifier.height(32.dp)
            )
        }
    }

}

@Composable
fun MemberRemoveLabel(member: GroupMember) {
    Text(member.displayName ?: "Anonym", fontSize = 12.sp)
}

/**
 * The member's name, marked "(du)" for the current user and "admin" for admins.
 */
@Composable
fun MemberStatusLabel(member: GroupMember, isCurrentUser: Boolean) {
    // Example: a current user who is also an admin gets the marks du and admin and is shown as
    // "Name (du, admin)"; with no marks only the name appears.
    val marks = listOfNotNull(if (isCurrentUser) "du" else null, if (member.isAdmin) "admin" else null)
    val name = member.displayName ?: "Anonym"
    Text(if (marks.isEmpty()) name else "$name (${marks.joinToString(", ")})", fontSize = 12.sp)
}
