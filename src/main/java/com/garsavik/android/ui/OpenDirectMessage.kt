package com.garsavik.android.ui

import androidx.compose.runtime.MutableState
import com.garsavik.android.models.UserSearchResult
import com.garsavik.android.services.MessagingService
import kotlinx.coroutines.CoroutineScope

private suspend fun openDirectMessage(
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
    // A null result from getOrCreateDM ends here and leaves the search text and results as they
    // were.
    val (conversationId, isIgnored) = messagingService.getOrCreateDM(user.id) ?: return
    // An ignored conversation is never opened, and the search is kept.
    if (isIgnored) return
    // The search is cleared only once a usable conversation id exists.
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
