package com.garsavik.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.android.models.Conversation
import com.garsavik.android.models.UserSearchResult
import com.garsavik.android.services.MessagingService
import com.garsavik.android.ui.components.ErrorSnackbar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The entry to the messages sheet, with the unread count as its badge. */
@Composable
fun MessagesButton(unreadCount: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        BadgedBox(badge = { if (unreadCount > 0) Badge { Text("$unreadCount") } }) {
            Text("Meddelanden", color = NeonColors.Cyan, fontSize = 12.sp)
        }
    }
}

/**
 * The conversation list with user search; a chosen conversation opens its chat. With a pending
 * score it is the conversation picker: the choice gets the score card and the sheet closes.
 */
@Composable
fun MessagesSheet(
    messagingService: MessagingService,
    pendingScoreData: PendingScoreData?,
    onScoreSent: () -> Unit,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val conversations by messagingService.conversations.collectAsState()
    val error by messagingService.error.collectAsState()
    val searchText = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val isSendingScore = remember { mutableStateOf(false) }
    val openConversationId = remember { mutableStateOf<String?>(null) }
    val onConversationSelected: (String) -> Unit = { openConversationId.value = it }

    LaunchedEffect(Unit) { loadConversations(messagingService) }
    // Searches once typing pauses; a blank query clears the results.
    LaunchedEffect(searchText.value) {
        delay(300L)
        searchResults.value = messagingService.searchUsers(searchText.value)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Box(Modifier.fillMaxSize()) {
            val conversationId = openConversationId.value
            if (conversationId != null) {
                ChatView(messagingService, conversationId) { openConversationId.value = null }
            } else {
                Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = if (pendingScoreData != null) "Dela poäng med…" else "Meddelanden",
                            modifier = Modifier.weight(1f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        TextButton(onClick = onDismiss, content = ComposableSingletonsMessagesSheet.lambda6)
                    }
                    OutlinedTextField(
                        value = searchText.value,
                        onValueChange = { searchText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = ComposableSingletonsMessagesSheet.lambda7,
                        leadingIcon = ComposableSingletonsMessagesSheet.lambda8,
                        trailingIcon = if (searchText.value.isEmpty()) null else {
                            { IconButton(onClick = { searchText.value = "" }, content = ComposableSingletonsMessagesSheet.lambda9) }
                        },
                        singleLine = true
                    )
                    if (conversations.isEmpty() && searchResults.value.isEmpty()) {
                        Text("Inga konversationer än", Modifier.padding(vertical = 16.dp), fontSize = 14.sp)
                    }
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        // A found user opens (or is sent the score through) the direct conversation.
                        items(searchResults.value, key = { "user:" + it.id }) { user ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !isSendingScore.value) {
                                        scope.launch {
                                            openDirectMessage(
                                                messagingService, user, searchText, searchResults, pendingScoreData, scope,
                                                onConversationSelected, onScoreSent, onDismiss, isSendingScore
                                            )
                                        }
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                UserAvatar(user.name, user.online, 32)
                                Spacer(Modifier.width(10.dp))
                                Text(user.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                        val items = conversations
                        items(
                            count = items.size,
                            key = ConversationsSectionItemsDefault2({ (it as Conversation).conversationId }, items),
                            contentType = ConversationsSectionItemsDefault3(ConversationsSectionItemsDefault1, items)
                        ) { index ->
                            ConversationsSectionItem(index, items, isSendingScore.value) {
                                selectConversation(
                                    pendingScoreData, scope, onConversationSelected, messagingService, onScoreSent,
                                    onDismiss, isSendingScore, it.conversationId
                                )
                            }
                        }
                    }
                }
            }
            error?.let {
                ErrorSnackbar(
                    error = it,
                    // Retries what is on screen: the open chat or the list.
                    onRetry = {
                        scope.launch {
                            openConversationId.value?.let { id -> messagingService.loadMessages(id) }
                                ?: messagingService.loadConversations()
                        }
                    },
                    onDismiss = messagingService::clearError,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}
