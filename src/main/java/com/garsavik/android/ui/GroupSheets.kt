/*
 * Two group sheets share one user search. Typed text feeds UserSearchEffect, which fills
 * searchResults after a pause, and searchResultItems turns those results into lazy rows for
 * picking users into a selection shown as chips. CreateGroupSheet sends the trimmed name and the
 * chosen member ids to MessagingService.createGroup in a coroutine. ManageMembersSheet keeps its
 * own copy of the member list, reloads it whenever the service's membership change count moves,
 * and sends add, remove and leave through helper functions, with a confirmation dialog before
 * remove and leave. All state lives in remembered MutableState holders, which the helpers and
 * lambdas write back into.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.garsavik.android.models.GroupMember
import com.garsavik.android.models.UserSearchResult
import com.garsavik.android.services.MessagingService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A new group: its name and the members picked from the user search (shown as chips); the created
 * group is handed to onGroupCreated.
 */
@Composable
fun CreateGroupSheet(messagingService: MessagingService, onDismiss: () -> Unit, onGroupCreated: (String) -> Unit) {
    // The scope is tied to this composable, so a create still running when the sheet leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val groupName = remember { mutableStateOf("") }
    val selectedMembers = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val isSearching = remember { mutableStateOf(false) }
    val isCreating = remember { mutableStateOf(false) }
    // Wires the shared debounced search to this sheet's text, results and spinner flag; the effect
    // writes into the same holders the list below reads.
    UserSearchEffect(messagingService, searchText, searchResults, isSearching)

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ny grupp", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onDismiss, content = ComposableSingletonsGroupSheets.createCancelButtonContent)
        }
        OutlinedTextField(
            value = groupName.value,
            onValueChange = { groupName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsGroupSheets.groupNameLabel,
            singleLine = true
        )
        // The selection is read once per composition, and both the chip row and the create button
        // use this snapshot, so the ids sent are the ones shown as chips.
        val selected = selectedMembers.value
        val chip = SearchResultItemContent(selected, selectedMembers)
        // One chip per selected user, drawn by calling chip with the item scope and the index into
        // selected; no key is given, so chips are tracked by position.
        LazyRow { items(selected.size) { chip(this, it) } }
        UserSearchField(searchText)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The row content is built from the same results list that is passed first, so every
            // index handed to it points into that list.
            searchResultItems(
                searchResults.value, isSearching.value, searchText.value,
                SearchResultRowContent(searchResults.value, selectedMembers, searchText, searchResults),
                ComposableSingletonsGroupSheets.createResultDivider,
                ComposableSingletonsGroupSheets.createSearchSpinner,
                ComposableSingletonsGroupSheets.createNoUsersFound
            )
        }
        // Enabled only with a non-blank name, at least one member and no create in flight, so a
        // second tap cannot start a duplicate create while the first runs.
        Button(
            onClick = {
                isCreating.value = true
                scope.launch {
                    // The name is trimmed before sending, and because the button needs a non-blank
                    // name the trimmed name is never empty; for example "  Lag 1 " is sent as "Lag
                    // 1".
                    val conversationId = messagingService.createGroup(groupName.value.trim(), selected.map { it.id })
                    // isCreating is reset whatever the result, so the button re-enables;
                    // onGroupCreated fires only when an id came back, so a null result leaves the
                    // sheet open with its inputs kept.
                    isCreating.value = false
                    if (conversationId != null) onGroupCreated(conversationId)
                }
            },
            enabled = groupName.value.isNotBlank() && selected.isNotEmpty() && !isCreating.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (isCreating.value) "Skapar…" else "Skapa grupp") }
    }
}

/**
 * The members of a group as chips. An admin removes a member (after confirming) and adds users
 * from the search; anyone leaves the group after confirming. Membership changes of others reload
 * the list while it is open.
 */
@Composable
fun ManageMembersSheet(
    messagingService: MessagingService,
    conversationId: String,
    existingMembers: List<GroupMember>,
    onMembersChanged: () -> Unit,
    onLeaveGroup: () -> Unit,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Seeded from existingMembers once; remember has no key, so a new existingMembers argument
    // does not replace this copy, and later updates come only from the reload below and from the
    // helpers.
    val members = remember { mutableStateOf(existingMembers) }
    val membershipChangeCount by messagingService.membershipChangeCount.collectAsState()
    val memberToRemove = remember { mutableStateOf<GroupMember?>(null) }
    val selectedMembers = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val isSearching = remember { mutableStateOf(false) }
    val isAdding = remember { mutableStateOf(false) }
    val isLeaving = remember { mutableStateOf(false) }
    val showLeaveConfirm = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val currentUserId = messagingService.myUserId
    // Admin rights are read from the local list: the signed-in user counts as admin only when
    // listed there with isAdmin set, so a user missing from the list gets no add controls.
    val isCurrentUserAdmin = members.value.any { it.userId == currentUserId && it.isAdmin }
    UserSearchEffect(messagingService, searchText, searchResults, isSearching)
    // Runs on first composition and again whenever the change count changes, replacing the local
    // list with a fresh fetch; a fetch still running is cancelled when the count moves again.
    LaunchedEffect(membershipChangeCount) { members.value = messagingService.getGroupMembers(conversationId) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Medlemmar", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onDismiss, content = ComposableSingletonsGroupSheets.manageCloseButtonContent)
        }
        val list = members.value
        val memberChip = MemberItemContent(list, currentUserId, isCurrentUserAdmin, memberToRemove)
        LazyRow {
            // Keyed by userId, so chips keep their identity when a reload reorders or removes
            // members.
            items(
                count = list.size,
                key = MemberItemKeyLookup({ (it as GroupMember).userId }, list),
                contentType = MemberItemContentTypeLookup(NoMemberItemKey, list)
            ) { memberChip(this, it) }
        }
        // The selection chips, search and add button exist only for admins; everyone else sees the
        // members and the leave button.
        if (isCurrentUserAdmin) {
            val selected = selectedMembers.value
            val chip = ManageMembersItemContent(selected, selectedMembers)
            LazyRow { items(selected.size) { chip(this, it) } }
            UserSearchField(searchText)
            // Users already in the group are not offered again.
            val results = searchResults.value.filter { result -> list.none { it.userId == result.id } }
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Rows are built from the filtered list, so row indexes match what is shown; for
                // example results A, B, C with B already a member give the rows A and C.
                searchResultItems(
                    results, isSearching.value, searchText.value,
                    SearchResultRowContent(results, selectedMembers, searchText, searchResults),
                    ComposableSingletonsGroupSheets.manageResultDivider,
                    ComposableSingletonsGroupSheets.manageSearchSpinner,
                    ComposableSingletonsGroupSheets.manageNoUsersFound
                )
            }
            // Disabled while nothing is picked or an add runs; the label counts the picks, so
            // three picked users read "Lägg till (3)".
            Button(
                onClick = {
                    isAdding.value = true
                    scope.launch {
                        // isAdding is set before the launch so the button disables at once; the
                        // helper receives the selection, the member list, the error and busy
                        // states and the change callback.
                        addSelectedMembers(messagingService, conversationId, onMembersChanged, selectedMembers, members, error, isAdding)
                    }
                },
                enabled = selected.isNotEmpty() && !isAdding.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Lägg till (${selected.size})") }
        }
        // Whatever message a helper put in error shows here; null shows nothing.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // Only opens the confirmation, since leaving starts from the dialog below; disabled while
        // a leave runs.
        TextButton(onClick = { showLeaveConfirm.value = true }, enabled = !isLeaving.value, content = ComposableSingletonsGroupSheets.leaveGroupButtonContent)
    }

    // Shown while a member is marked for removal; confirming clears the mark first, so the dialog
    // closes before the removal coroutine starts.
    memberToRemove.value?.let { member ->
        AlertDialog(
            onDismissRequest = { memberToRemove.value = null },
            title = ComposableSingletonsGroupSheets.removeDialogTitle,
            text = { Text(member.displayName ?: "Anonym") },
            confirmButton = {
                TextButton(
                    onClick = {
                        memberToRemove.value = null
                        scope.launch { removeGroupMember(messagingService, conversationId, member.userId, onMembersChanged, members, error) }
                    },
                    content = ComposableSingletonsGroupSheets.removeConfirmButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { memberToRemove.value = null }, content = ComposableSingletonsGroupSheets.removeCancelButtonContent) }
        )
    }

    // Confirming hides the dialog and sets isLeaving before the coroutine starts, which keeps the
    // leave button disabled while leaveGroupAndClose runs.
    if (showLeaveConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm.value = false },
            title = ComposableSingletonsGroupSheets.leaveDialogTitle,
            text = ComposableSingletonsGroupSheets.leaveDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showLeaveConfirm.value = false
                        isLeaving.value = true
                        scope.launch { leaveGroupAndClose(messagingService, conversationId, onLeaveGroup, error, isLeaving) }
                    },
                    content = ComposableSingletonsGroupSheets.leaveConfirmButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { showLeaveConfirm.value = false }, content = ComposableSingletonsGroupSheets.leaveCancelButtonContent) }
        )
    }
}

/** Searches once typing pauses; a blank query clears the results. */
@Composable
private fun UserSearchEffect(
    messagingService: MessagingService,
    searchText: MutableState<String>,
    searchResults: MutableState<List<UserSearchResult>>,
    isSearching: MutableState<Boolean>
) {
    // Keyed on the text, so each keystroke cancels the running effect, its delay included, and
    // starts a new one; only text left unchanged for 300 ms reaches searchUsers. Example: typing
    // "a", "an", "ann" within 300 ms searches only "ann".
    LaunchedEffect(searchText.value) {
        delay(300L)
        // The spinner shows only for a non-blank query; a blank one still calls searchUsers, but
        // without the spinner.
        isSearching.value = searchText.value.isNotBlank()
        searchResults.value = messagingService.searchUsers(searchText.value)
        isSearching.value = false
    }
}

/** The user search field; [clearIcon] is the clearing button's icon of the sheet it stands in. */
@Composable
internal fun UserSearchField(searchText: MutableState<String>, clearIcon: @Composable () -> Unit = ComposableSingletonsGroupSheets.clearSearchIcon) {
    // The clear button exists only while there is text; tapping it empties the text, which
    // restarts the search effect of whichever sheet owns searchText.
    OutlinedTextField(
        value = searchText.value,
        onValueChange = { searchText.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = ComposableSingletonsMessagesSheet.searchPlaceholder,
        leadingIcon = ComposableSingletonsMessagesSheet.searchIcon,
        trailingIcon = if (searchText.value.isEmpty()) null else {
            { IconButton(onClick = { searchText.value = "" }, content = clearIcon) }
        },
        singleLine = true
    )
}

/** The found users with dividers between them, a spinner while searching, or a note that none was found. */
private fun LazyListScope.searchResultItems(
    results: List<UserSearchResult>,
    isSearching: Boolean,
    query: String,
    row: SearchResultRowContent,
    divider: @Composable LazyItemScope.() -> Unit,
    spinner: @Composable LazyItemScope.() -> Unit,
    noneFound: @Composable LazyItemScope.() -> Unit
) {
    // Branch order matters: the spinner replaces any results while searching, and the none-found
    // note needs a non-blank query, so an empty result for a blank query shows nothing.
    when {
        isSearching -> item(content = spinner)
        results.isEmpty() && query.isNotBlank() -> item(content = noneFound)
        else -> results.indices.forEach { index ->
            if (index > 0) item(content = divider)
            // Every row but the first has a divider before it, and dividers have no key while rows
            // are keyed by user id; for example three results give row, divider, row, divider,
            // row, five items.
            item(key = "user:" + results[index].id) { row(this, index) }
        }
    }
}
