/*
 * Drives the messaging sheet from MessagingService flows collected as Compose state:
 * conversations, pending requests, declined conversations and errors. MessagesSheet shows one view
 * at a time based on its local flags, with an open chat taking priority over the create-group and
 * declined views, and otherwise shows the list of search results, requests and conversations. Taps
 * launch coroutines that call the service or top-level helpers, and the service's flows then bring
 * the changed data back into the lists. When pendingScoreData is set, the title asks where to
 * share, and the score data and the sending flag go to the selection helpers.
 */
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
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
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
        // The badge is drawn only for a positive count: 0 shows none, 3 shows "3".
        BadgedBox(badge = { if (unreadCount > 0) Badge { Text("$unreadCount") } }) {
            Text("Meddelanden", color = NeonColors.Cyan, fontSize = 12.sp)
        }
    }
}

/**
 * The conversation list with user search; a chosen conversation opens its chat. With a pending
 * score it is the conversation picker: the choice gets the score card and the sheet closes.
 * Message requests (pending invitations) head the list with accept and decline; the menu opens a
 * new group and the declined conversations.
 */
@Composable
fun MessagesSheet(
    messagingService: MessagingService,
    pendingScoreData: PendingScoreData?,
    onScoreSent: () -> Unit,
    openConversation: String? = null,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val conversations by messagingService.conversations.collectAsState()
    val error by messagingService.error.collectAsState()
    val pendingConversations by messagingService.pendingConversations.collectAsState()
    val pendingRequestsCount by messagingService.pendingRequestsCount.collectAsState()
    val showMenu = remember { mutableStateOf(false) }
    val showCreateGroup = remember { mutableStateOf(false) }
    val showDeclined = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val isSendingScore = remember { mutableStateOf(false) }
    // Keyed on openConversation: a new argument value resets the open chat to it, while taps
    // inside the sheet change it locally through onConversationSelected.
    val openConversationId = remember(openConversation) { mutableStateOf(openConversation) }
    val onConversationSelected: (String) -> Unit = { openConversationId.value = it }

    // Runs once when the sheet enters composition, loading conversations before pending requests.
    LaunchedEffect(Unit) {
        loadConversations(messagingService)
        messagingService.loadPendingConversations()
    }
    // Searches once typing pauses; a blank query clears the results.
    LaunchedEffect(searchText.value) {
        // Each keystroke restarts the effect and its delay, so only a pause of 300 ms leads to a
        // search; unlike the group sheets, no spinner flag is kept here.
        delay(300L)
        searchResults.value = messagingService.searchUsers(searchText.value)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Box(Modifier.fillMaxSize()) {
            // Only one view shows: an open chat first, then create group, then declined, then the
            // list.
            val conversationId = openConversationId.value
            if (conversationId != null) {
                // Leaving the chat clears the id, which brings back the list on the next
                // composition.
                ChatView(messagingService, conversationId) { openConversationId.value = null }
            } else if (showCreateGroup.value) {
                // A created group closes the create view and opens its chat through the same path
                // as a tapped conversation.
                CreateGroupSheet(messagingService, onDismiss = { showCreateGroup.value = false }) {
                    showCreateGroup.value = false
                    onConversationSelected(it)
                }
            } else if (showDeclined.value) {
                DeclinedConversationsList(messagingService) { showDeclined.value = false }
            } else {
                Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = if (pendingScoreData != null) "Dela poäng med…" else "Meddelanden",
                            modifier = Modifier.weight(1f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Box {
                            IconButton(onClick = { showMenu.value = true }, content = ComposableSingletonsMessagesSheet.menuIcon)
                            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                                // Each menu item closes the menu before switching to its view.
                                DropdownMenuItem(
                                    text = ComposableSingletonsMessagesSheet.newGroupMenuText,
                                    onClick = { showMenu.value = false; showCreateGroup.value = true },
                                    leadingIcon = ComposableSingletonsMessagesSheet.newGroupMenuIcon
                                )
                                DropdownMenuItem(
                                    text = ComposableSingletonsMessagesSheet.declinedMenuText,
                                    onClick = { showMenu.value = false; showDeclined.value = true },
                                    leadingIcon = ComposableSingletonsMessagesSheet.declinedMenuIcon
                                )
                            }
                        }
                        TextButton(onClick = onDismiss, content = ComposableSingletonsMessagesSheet.headerCloseButtonContent)
                    }
                    UserSearchField(searchText, ComposableSingletonsMessagesSheet.clearSearchIcon)
                    // The note needs both conversations and search results to be empty; pending
                    // requests are not counted, so it can show above a list of requests.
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
                                        // Rows cannot be tapped while a score is being sent; the
                                        // helper receives the search state, the score data, the
                                        // callbacks and the sending flag.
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
                        // The requests header and rows appear only when there are pending
                        // conversations; the badge shows pendingRequestsCount from its own flow,
                        // not the size of this list.
                        if (pendingConversations.isNotEmpty()) {
                            item(key = "requests") {
                                BadgedBox(
                                    badge = { Badge { Text("$pendingRequestsCount") } },
                                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
                                ) {
                                    Text("Förfrågningar", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                            // Keys carry prefixes, "user:" for search rows and "request:" for
                            // requests, while conversations use the bare id, so the same id in two
                            // sections still gives distinct keys.
                            items(pendingConversations, key = { "request:" + it.conversationId }) { request ->
                                MessageRequestRow(request, onAccept = {
                                    scope.launch { messagingService.acceptConversation(request.conversationId) }
                                }) {
                                    // Accept and decline only call the service; these rows change
                                    // only when the collected pending flow emits again.
                                    scope.launch { messagingService.declineConversation(request.conversationId) }
                                }
                            }
                        }
                        val items = conversations
                        // The lookups map an index to the conversation's id as key and to a
                        // content type from NoConversationContentType, both indexing into the same
                        // items snapshot.
                        items(
                            count = items.size,
                            key = ConversationKeyLookup({ (it as Conversation).conversationId }, items),
                            contentType = ConversationContentTypeLookup(NoConversationContentType, items)
                        ) { index ->
                            ConversationsSectionItem(index, items, isSendingScore.value) {
                                // The helper receives the tapped conversation's id along with the
                                // score data, the callbacks and the sending flag.
                                selectConversation(
                                    pendingScoreData, scope, onConversationSelected, messagingService, onScoreSent,
                                    onDismiss, isSendingScore, it.conversationId
                                )
                            }
                        }
                    }
                }
            }
            // The snackbar sits at the bottom of the Box, over whichever view is showing.
            error?.let {
                ErrorSnackbar(
                    error = it,
                    // Retries what is on screen: the open chat or the list.
                    onRetry = {
                        scope.launch {
                            // Example: with a chat id set, loadMessages gets that id; with none
                            // set, loadConversations runs.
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

/** A pending invitation: who asks, with accept and decline. */
@Composable
private fun MessageRequestRow(request: Conversation, onAccept: () -> Unit, onDecline: () -> Unit) {
    // Title and avatar both come from conversationTitle, so the avatar matches the shown name.
    val title = conversationTitle(request)
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null isOnline counts as offline.
        UserAvatar(title, request.isOnline == true, 32)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The inviter line shows only when a name came with the request.
            request.invitedByName?.let { Text("Inbjudan från $it", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        FilledIconButton(onClick = onAccept, content = ComposableSingletonsMessagesSheet.acceptRequestIcon)
        // Decline uses its own container color to set it apart from accept.
        FilledIconButton(
            onClick = onDecline,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFE53935)),
            content = ComposableSingletonsMessagesSheet.declineRequestIcon
        )
    }
}

/** The declined conversations; accepting one moves it to the list, and the view closes when none is left. */
@Composable
private fun DeclinedConversationsList(messagingService: MessagingService, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The rows are drawn from this collected state, which updates on the recomposition after the
    // flow emits.
    val declinedConversations: State<List<Conversation>> = messagingService.declinedConversations.collectAsState()
    // The accept reads the reloaded list at once, before the collected state has caught up.
    val latestDeclined = remember { object : State<List<Conversation>> { override val value get() = messagingService.declinedConversations.value } }
    // Loads the declined list once when this view opens.
    LaunchedEffect(Unit) { messagingService.loadDeclinedConversations() }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Avböjda", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onDismiss, content = ComposableSingletonsMessagesSheet.declinedCloseButtonContent)
        }
        val items = declinedConversations.value
        // The empty note sits above an empty LazyColumn instead of replacing it.
        if (items.isEmpty()) Text("Inga avböjda konversationer", Modifier.padding(vertical = 16.dp), fontSize = 14.sp)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Keyed by conversation id, so when a row is accepted and leaves, the other rows keep
            // their state.
            items(
                count = items.size,
                key = DeclinedConversationKeyLookup({ (it as Conversation).conversationId }, items),
                contentType = DeclinedConversationContentTypeLookup(NoDeclinedConversationContentType, items)
            ) { index ->
                val conversation = items[index]
                val title = conversationTitle(conversation)
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(title, conversation.isOnline == true, 32)
                    Spacer(Modifier.width(10.dp))
                    Text(title, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Button(
                        onClick = remember(conversation) {
                            DeclinedConversationAcceptAction(scope, messagingService, conversation, onDismiss, latestDeclined)
                        },
                        content = ComposableSingletonsMessagesSheet.acceptDeclinedButtonContent
                    )
                }
            }
        }
    }
}
