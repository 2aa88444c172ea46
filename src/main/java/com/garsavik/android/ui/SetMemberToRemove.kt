package com.garsavik.android.ui

import com.garsavik.android.models.GroupMember

/** Marks [member] as the member to remove. */
internal class SetMemberToRemove(
    private val member: GroupMember,
    private val memberToRemove: androidx.compose.runtime.MutableState<GroupMember?>,
) : Function0<Unit> {
    /**
     * Only records the member; no removal happens here.
     */
    override fun invoke() {
        memberToRemove.value = member
    }
}
