/*
 * Opens a direct message with a searched user by getting or creating the DM and clearing the
 * search. It then passes the conversation id to selectConversation. That function opens the
 * conversation directly, or, when a score is pending, sends it as a score card. isSendingScore is
 * true while the send runs, and a successful send calls onScoreSent and then onDismiss.
 */
package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.models.UserSearchResult
import com.garsavik.android.services.MessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun openDirectMessage(
    messagingService: MessagingService,
    user: UserSearchResult,
    searchText: MutableState<String>,
    searchResults: MutableState<List<UserSearchResult>>,
    pendingScoreData: PendingScoreData?,
    scope: CoroutineScope,
    onConversationSelected: (String) -> Unit,
    onScoreSent: () -> Unit,
    onDismiss: () -> Unit,
    isSendingScore: MutableState<Boolean>
) {
    // A null result ends here, leaving the search text and results untouched.
    val (conversationId, isIgnored) = messagingService.getOrCreateDM(user.id) ?: return
    // An ignored DM is not opened, and the search stays as typed.
    if (isIgnored) return
    // The search is cleared before selecting, so it resets for both branches below.
    searchText.value = ""
    searchResults.value = emptyList()
    selectConversation(
        pendingScoreData = pendingScoreData,
        scope = scope,
        onConversationSelected = onConversationSelected,
        messagingService = messagingService,
        onScoreSent = onScoreSent,
        onDismiss = onDismiss,
        isSendingScore = isSendingScore,
        conversationId = conversationId
    )
}

/**
 * With a pending score, sends it as a score card to the conversation and closes the sheet once it
 * is sent; otherwise opens the conversation.
 */
fun selectConversation(
    pendingScoreData: PendingScoreData?,
    scope: CoroutineScope,
    onConversationSelected: (String) -> Unit,
    messagingService: MessagingService,
    onScoreSent: () -> Unit,
    onDismiss: () -> Unit,
    isSendingScore: MutableState<Boolean>,
    conversationId: String
) {
    // Without a pending score nothing is sent and isSendingScore is left unchanged.
    if (pendingScoreData == null) {
        onConversationSelected(conversationId)
        return
    }
    // Set before launching, so the rows are disabled at once.
    isSendingScore.value = true
    scope.launch {
        val sent = messagingService.sendScoreCard(
            score = pendingScoreData.score,
            leftScore = pendingScoreData.leftScore,
            rightScore = pendingScoreData.rightScore,
            gameOverReason = pendingScoreData.gameOverReason,
            conversationId = conversationId
        )
        // Reset whether or not the send succeeded; on failure the rows re-enable and the sheet
        // stays open.
        isSendingScore.value = false
        if (sent) {
            onScoreSent()
            onDismiss()
        }
    }
}
