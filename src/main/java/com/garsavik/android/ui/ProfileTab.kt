/*
 * Builds the profile tab as one scrolling column with a display-name form, a password-change form,
 * export and sign-out buttons, and an account-deletion dialog. Every field value, busy flag and
 * error message is a remembered MutableState owned by ProfileTab. The suspend helpers receive
 * these states themselves rather than their values, and they are launched on the composition's
 * coroutine scope, so they can update the UI as they run. Each button's enabled condition is
 * recomputed on every recomposition and is the only check made here before a helper is launched.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garsavik.android.services.AuthManager
import kotlinx.coroutines.launch

/** The word the user types to confirm deleting the account. */
private const val DELETE_CONFIRMATION = "RADERA"

/** The dashboard's profile tab: display name, password, account deletion, data export and sign-out. */
@Composable
fun ProfileTab(authManager: AuthManager, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both values are read from the manager's state flows, so the email line and the name-save
    // check follow the stored account without any reload here.
    val currentUser by authManager.currentUser.collectAsState()
    val savedName by authManager.displayName.collectAsState()
    // displayName holds the editable copy of the name, separate from savedName, so edits stay
    // local until saved.
    val displayName = remember { mutableStateOf("") }
    val isSavingName = remember { mutableStateOf(false) }
    val nameError = remember { mutableStateOf<String?>(null) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val isChangingPassword = remember { mutableStateOf(false) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val passwordSuccess = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val deletePassword = remember { mutableStateOf("") }
    val deleteConfirmation = remember { mutableStateOf("") }
    val isDeletingAccount = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val isExporting = remember { mutableStateOf(false) }
    val exportError = remember { mutableStateOf<String?>(null) }

    // The effect is keyed on savedName, so it runs on first composition and again whenever the
    // stored name changes. Each run overwrites whatever is in the field, and a null name becomes
    // an empty field.
    LaunchedEffect(savedName) { displayName.value = savedName.orEmpty() }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        // The email line appears only when both the user and the email are non-null.
        currentUser?.email?.let { Text(it, color = Color.White.copy(alpha = 0.7f)) }

        OutlinedTextField(
            value = displayName.value,
            onValueChange = { displayName.value = it; nameError.value = null },
            label = authSheetNameLabelLambda,
            leadingIcon = authSheetPersonIconLambda,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Any edit to the name field clears this error in onValueChange, so a stale message does
        // not stay beside new text.
        nameError.value?.let { Text(it, color = Color.Red) }
        // Saving requires no save in progress, non-blank text and trimmed text that differs from
        // savedName. For example, with a saved name of "Anna", typing "Anna " trims to "Anna", so
        // the button stays disabled. When savedName is null, any non-blank text enables it.
        Button(
            onClick = { scope.launch { saveDisplayName(authManager, isSavingName, displayName, nameError) } },
            enabled = !isSavingName.value && displayName.value.isNotBlank() && displayName.value.trim() != savedName,
        ) { Text("Spara namn") }

        HorizontalDivider(Modifier.padding(vertical = 12.dp))
        PasswordField(currentPassword.value, "Nuvarande lösenord") { currentPassword.value = it }
        PasswordField(newPassword.value, "Nytt lösenord") { newPassword.value = it }
        PasswordField(confirmPassword.value, "Bekräfta nytt lösenord") { confirmPassword.value = it }
        // Two empty fields count as matching, so this alone does not block the button. The
        // non-empty check on the new password does that.
        val passwordsMatch = newPassword.value == confirmPassword.value
        // The mismatch message waits until the confirmation field has text, so typing only the new
        // password shows no error.
        if (!passwordsMatch && confirmPassword.value.isNotEmpty()) Text("Lösenorden matchar inte", color = Color.Red)
        passwordError.value?.let { Text(it, color = Color.Red) }
        if (passwordSuccess.value) Text("Lösenordet är bytt", color = Color.Green)
        // Enabled only when not already changing, with a current password, a new password and a
        // matching confirmation. For example, "abc" and "abd" disable it even though both fields
        // are filled.
        Button(
            onClick = {
                scope.launch {
                    changePassword(authManager, isChangingPassword, passwordError, passwordSuccess, currentPassword, newPassword, confirmPassword)
                }
            },
            enabled = !isChangingPassword.value && currentPassword.value.isNotEmpty() && newPassword.value.isNotEmpty() && passwordsMatch,
        ) { Text("Byt lösenord") }

        HorizontalDivider(Modifier.padding(vertical = 12.dp))
        // Export failures appear above the export button, and exportError is passed to the helper
        // launched below.
        exportError.value?.let { Text(it, color = Color.Red) }
        OutlinedButton(
            onClick = { scope.launch { exportUserData(authManager, context, isExporting, exportError) } },
            enabled = !isExporting.value,
        ) { Text("Exportera min data") }
        OutlinedButton(onClick = { scope.launch { signOutAndDismiss(authManager, onSignedOut) } }) { Text("Logga ut") }
        // Tapping this only opens the dialog, and nothing is deleted until the dialog's confirm
        // button is pressed.
        TextButton(onClick = { showDeleteDialog.value = true }) { Text("Radera konto", color = Color.Red) }
    }

    // Closing the dialog, by tapping outside it or pressing Avbryt, only hides it. The password
    // and confirmation typed so far stay in state and reappear the next time it opens.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("Radera konto") },
            text = {
                Column {
                    Text("Kontot och all data raderas för alltid. Skriv $DELETE_CONFIRMATION för att bekräfta.")
                    PasswordField(deletePassword.value, "Lösenord") { deletePassword.value = it }
                    OutlinedTextField(
                        value = deleteConfirmation.value,
                        onValueChange = { deleteConfirmation.value = it },
                        label = { Text("Bekräftelse") },
                        singleLine = true,
                    )
                    deleteError.value?.let { Text(it, color = Color.Red) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // showDeleteDialog goes to the helper along with the form states, so
                            // closing the dialog is left to the helper.
                            deleteAccount(authManager, onSignedOut, isDeletingAccount, deleteError, deletePassword, deleteConfirmation, showDeleteDialog)
                        }
                    },
                    enabled = !isDeletingAccount.value && deletePassword.value.isNotEmpty() && deleteConfirmation.value == DELETE_CONFIRMATION,
                ) { Text("Radera", color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("Avbryt") } },
        )
    }
}

/**
 * The field holds no state of its own, so the caller owns the value and must write it back in
 * onValueChange, or typing has no effect. PasswordVisualTransformation masks only what is shown,
 * not the stored string.
 */
@Composable
private fun PasswordField(value: String, label: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = authSheetLockIconLambda,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
}
