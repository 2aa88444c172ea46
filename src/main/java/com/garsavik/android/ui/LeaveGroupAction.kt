/*
 * Leaves a group conversation through the messaging service, calling the close callback on success
 * or setting the error text otherwise, and clears the leaving flag either way.
 */
package com.garsavik.android.ui

import com.garsavik.android.services.MessagingService

internal suspend fun leaveGroupAndClose(
    messagingService: MessagingService,
    conversationId: String,
    onLeaveGroup: () -> Unit,
    error: androidx.compose.runtime.MutableState<String?>,
    isLeaving: androidx.compose.runtime.MutableState<Boolean>,
) {
    val success = messagingService.leaveGroup(conversationId)
    if (success) onLeaveGroup() else error.value = "Kunde inte lämna gruppen"
    isLeaving.value = false
}
