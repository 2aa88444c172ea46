/*
 * Composes the screen for one conversation from the MessagingService flows: messages, reactions,
 * typing users and the conversation list, where this conversation's entry is looked up by id.
 * Effects keyed on the conversation id load its messages and tie clean-up to leaving the screen.
 * Another effect, keyed on the other user's id, asks whether that user is blocked. Local flags
 * decide which extra part appears. The members sheet replaces the whole screen, while the reaction
 * picker, the sticker grid and the location dialog appear beside the message list and the
 * composer. Sends, reloads and block changes are launched in the remembered coroutine scope, which
 * is cancelled when the screen leaves composition.
 */
package com.garsavik.android.ui

import android.Manifest
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsavik.android.models.GroupMember
import com.garsavik.android.models.ReactionEmoji
import com.garsavik.android.models.Sticker
import com.garsavik.android.services.LocationService
import com.garsavik.android.services.MessagingService
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * One conversation: its messages grouped by sender, the other side's typing and read receipt, and
 * the composer with stickers and location. Opening it loads the messages and marks them read;
 * leaving it clears the current conversation.
 */
@Composable
fun ChatView(messagingService: MessagingService, conversationId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages by messagingService.currentMessages.collectAsState()
    // Reactions are kept as the State object instead of a delegated value, and that object is what
    // MessageItemContent receives.
    val reactions = messagingService.currentReactions.collectAsState()
    val typingUsers by messagingService.typingUsers.collectAsState()
    val conversations by messagingService.conversations.collectAsState()
    // This is null until the conversation list holds this id. The header then shows an empty title
    // and neither the members nor the block control.
    val conversation = conversations.find { it.conversationId == conversationId }
    val text = remember { mutableStateOf("") }
    // Starting at 0 means the first non-empty keystroke always sends a typing signal.
    val lastTypingSentAt = remember { mutableLongStateOf(0L) }
    // Holds the id of the message whose reaction picker is open, or null when it is closed.
    val showReactionPicker = remember { mutableStateOf<String?>(null) }
    val showStickers = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // A group's members sheet; the block state of a direct conversation's other user, null until the server tells it.
    val existingMembers = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    val showManageMembers = remember { mutableStateOf(false) }
    val isBlocked = remember { mutableStateOf<Boolean?>(null) }

    // Remembered, so one LocationService serves the screen across recompositions.
    val locationService = remember { LocationService(context) }
    val showLocation = remember { mutableStateOf(false) }
    val currentLocation = remember { mutableStateOf<Location?>(null) }
    val placeName = remember { mutableStateOf<String?>(null) }
    val isSendingLocation = remember { mutableStateOf(false) }
    // Only a grant opens the location dialog; a denial leaves the screen unchanged.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showLocation.value = true
    }

    // Keyed on the id, so switching to another conversation loads its messages.
    LaunchedEffect(conversationId) { messagingService.loadMessages(conversationId) }
    // Groups have no other user, so isBlocked stays null there and the block button never appears.
    LaunchedEffect(conversation?.otherUserId) { conversation?.otherUserId?.let { isBlocked.value = messagingService.isBlocked(it) } }
    // Keyed on the id, so whatever the helper sets up for disposal runs when the screen leaves
    // composition or the conversation id changes.
    DisposableEffect(conversationId) { ClearConversationOnDispose(messagingService) }
    // Keyed on the count, so each added message scrolls to the bottom, for example to index 11
    // with 12 messages. Changes that keep the count do not scroll.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    // The early return shows only the members sheet in place of the whole chat. Member changes
    // reload the conversation list, and leaving the group goes back.
    if (showManageMembers.value) {
        ManageMembersSheet(
            messagingService, conversationId, existingMembers.value,
            onMembersChanged = { scope.launch { messagingService.loadConversations() } },
            onLeaveGroup = onBack
        ) { setShowManageMembers(showManageMembers, false) }
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Tillbaka") }
            // The title is an empty string while the conversation is unknown, so the avatar then
            // shows "?".
            val title = conversation?.name ?: conversation?.memberNames?.joinToString(", ") ?: ""
            UserAvatar(title, conversation?.isOnline == true, 32)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle lists everyone in typingUsers, for example "Ann, Bo skriver…".
                if (typingUsers.isNotEmpty()) {
                    Text("${typingUsers.joinToString(", ")} skriver…", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                }
            }
            // Groups get the members button; direct conversations get the block toggle once the
            // server has answered.
            if (conversation?.isGroup == true) {
                // The members are loaded before the sheet opens, through the two state holders
                // handed to LoadGroupMembers.
                IconButton(onClick = { scope.launch { LoadGroupMembers(messagingService, conversationId, existingMembers, showManageMembers)() } }) {
                    Icon(Icons.Default.Group, contentDescription = "Medlemmar")
                }
            } else conversation?.otherUserId?.takeIf { isBlocked.value != null }?.let { otherUserId ->
                TextButton(onClick = {
                    scope.launch {
                        // Each call's result sets the new state. When unblocking, a true result
                        // makes isBlocked false and a false result leaves it true. When blocking,
                        // the result becomes isBlocked as is.
                        if (isBlocked.value == true) isBlocked.value = !messagingService.unblockUser(otherUserId)
                        else isBlocked.value = messagingService.blockUser(otherUserId)
                    }
                }) { Text(if (isBlocked.value == true) "Avblockera" else "Blockera") }
            }
        }

        // The weight gives the list all the height the header, panels and composer leave.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
            val content = MessageItemContent(messages, messagingService, conversation, scope, reactions, showReactionPicker)
            // The receipt sits under the last of my messages the other side has read.
            val lastRead = messages.indexOfLast { it.isMine && it.isRead }
            items(messages.size) { index ->
                content(this, index)
                if (index == lastRead) {
                    Text(
                        "Läst",
                        Modifier.fillMaxWidth().padding(end = 12.dp),
                        fontSize = 10.sp,
                        textAlign = TextAlign.End,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // The picker sits above the composer. If the message is no longer in the list, a tap on an
        // emoji only closes the picker.
        showReactionPicker.value?.let { messageId ->
            val message = messages.find { it.messageId == messageId }
            Row(verticalAlignment = Alignment.CenterVertically) {
                LazyRow(Modifier.weight(1f)) {
                    items(ReactionEmoji.all) { emoji ->
                        Text(
                            emoji,
                            Modifier
                                .clickable {
                                    // The toggle is fired and the picker closed in the same tap,
                                    // without waiting for the server.
                                    message?.let { ToggleReactionAction(it, scope, messagingService)(emoji) }
                                    setShowReactionPicker(showReactionPicker, null)
                                }
                                .padding(6.dp),
                            fontSize = 22.sp
                        )
                    }
                }
                IconButton(onClick = { setShowReactionPicker(showReactionPicker, null) }) {
                    Icon(Icons.Default.Close, contentDescription = "Stäng")
                }
            }
        }

        if (showStickers.value) {
            val stickers = Sticker.all
            // Picking a sticker hides the grid first, then sends in the background.
            val cell = StickerGridItem(stickers) { sticker ->
                showStickers.value = false
                scope.launch { SendStickerMessage(messagingService, sticker, conversationId)() }
            }
            // Adaptive cells of at least 76 dp fill the width, and the grid is capped at 180 dp
            // high so the messages stay visible.
            LazyVerticalGrid(GridCells.Adaptive(76.dp), Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                // Each cell is keyed by its sticker's id, so cells follow their stickers if the
                // list changes.
                items(
                    count = stickers.size,
                    key = StickerKeyAt({ it.id }, stickers),
                    contentType = StickerContentTypeAt(NullStickerKey, stickers)
                ) { cell(this, it) }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The same button opens and closes the sticker grid.
            IconButton(onClick = { showStickers.value = !showStickers.value }) {
                Icon(Icons.Default.EmojiEmotions, contentDescription = "Klistermärken")
            }
            // Without the permission, the system request is shown first, and the dialog opens only
            // after a grant.
            IconButton(onClick = {
                if (locationService.hasPermission()) showLocation.value = true
                else permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }) {
                Icon(Icons.Default.LocationOn, contentDescription = "Dela plats")
            }
            OutlinedTextField(
                value = text.value,
                onValueChange = {
                    text.value = it
                    // The other side's indicator lasts three seconds, so one signal every two is enough.
                    val now = System.currentTimeMillis()
                    if (it.isNotEmpty() && now - lastTypingSentAt.longValue > 2000L) {
                        // The time is recorded before sending. Example: keystrokes at 5000, 6500
                        // and 7100 ms signal at 5000 and 7100 only. Clearing the field never
                        // signals.
                        lastTypingSentAt.longValue = now
                        messagingService.sendTypingIndicator()
                    }
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Meddelande") },
                maxLines = 4
            )
            // The text is captured and the field cleared before the launch, so the field empties
            // at once and a second tap cannot resend the same text.
            IconButton(
                onClick = {
                    val message = text.value
                    text.value = ""
                    scope.launch { SendTextMessageTask(messagingService, message, conversationId)() }
                },
                enabled = text.value.isNotBlank()
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Skicka")
            }
        }
    }

    // The location dialog is drawn after the main column, on top of it.
    if (showLocation.value) {
        // This tells a lookup still running apart from one that finished with no location; both
        // have currentLocation null.
        val located = remember { mutableStateOf(false) }
        // Closing also clears the location and place name, so the next opening starts a fresh
        // lookup.
        val close = {
            showLocation.value = false
            currentLocation.value = null
            placeName.value = null
        }
        // Keyed on Unit, so the lookup runs once each time the dialog enters composition.
        LaunchedEffect(Unit) {
            currentLocation.value = locationService.getCurrentLocation()
            // Reverse geocoding runs only when a location was found; otherwise the name stays
            // null.
            placeName.value = currentLocation.value?.let { locationService.reverseGeocode(it) }
            located.value = true
        }
        val location = currentLocation.value
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Dela plats") },
            text = {
                Text(
                    when {
                        // The place name, when found, goes on its own line above the coordinates;
                        // without it only the coordinates show.
                        location != null -> (placeName.value?.let { "$it\n" } ?: "") +
                            String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
                        located.value -> "Platsen kunde inte hämtas"
                        else -> "Hämtar plats…"
                    }
                )
            },
            confirmButton = {
                TextButton(
                    enabled = location != null && !isSendingLocation.value,
                    onClick = {
                        scope.launch {
                            // The button is disabled while isSendingLocation is true or no
                            // location is known. sendCurrentLocation receives the close action and
                            // the state holders with the location to send.
                            sendCurrentLocation(messagingService, conversationId, close, isSendingLocation, currentLocation, placeName)
                        }
                    }
                ) { Text("Skicka") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Avbryt") } }
        )
    }
}
