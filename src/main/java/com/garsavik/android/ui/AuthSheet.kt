/*
 * Shows a full-screen form that signs a user in or creates an account through the given
 * AuthManager. It calls onDismiss once the user is authenticated and no submit is running. All
 * form state lives in remembered MutableState holders. The sign-up flag switches the title, the
 * button text and whether a display-name field appears. While signing up, each change of the name
 * restarts an availability check, and a name judged unavailable marks the field and disables the
 * submit button. Submitting launches submitAuth in the sheet's coroutine scope with the state
 * holders themselves, so anything it writes through them shows on the next recomposition.
 */
package com.garsavik.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garsavik.android.services.AuthManager
import kotlinx.coroutines.launch

/** Sign in or sign up with email and password; closes itself once signed in. */
@Composable
fun AuthSheet(authManager: AuthManager, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isAuthenticated by authManager.isAuthenticated.collectAsState()
    val isSignUp = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // Three states: null means no answer yet. Only false marks the field and disables submitting,
    // so an empty or still unchecked name never blocks the button.
    val isNameAvailable = remember { mutableStateOf<Boolean?>(null) }
    val isCheckingName = remember { mutableStateOf(false) }

    // Closing cancels this sheet's scope, so a sign-in in progress finishes (the profile's name loaded) first.
    LaunchedEffect(isAuthenticated, isLoading.value) { if (isAuthenticated && !isLoading.value) onDismiss() }

    // A new keystroke cancels the pending check, so only the last name typed is asked about.
    LaunchedEffect(isSignUp.value, displayName.value) {
        // Example: typing "  Ann " checks "Ann". Clearing the field leaves the flag null and
        // starts no check.
        val trimmed = displayName.value.trim()
        // The effect is also keyed on the mode, so switching to sign-in resets this to null. A
        // name judged taken during sign-up then cannot keep the sign-in button disabled.
        isNameAvailable.value = null
        isCheckingName.value = isSignUp.value && trimmed.isNotEmpty()
        if (isCheckingName.value) checkDisplayName(authManager, trimmed, isNameAvailable, isCheckingName)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row {
                Text(if (isSignUp.value) "Skapa konto" else "Logga in", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // Closing stays possible during a submit; the button calls onDismiss directly.
                TextButton(onClick = onDismiss, content = authSheetCloseButtonLambda)
            }
            // The autofill callback writes the same state as typing does, so an autofilled email
            // also enables the button.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = authSheetEmailLabelLambda,
                leadingIcon = authSheetEmailIconLambda,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().autofill(listOf(AutofillType.EmailAddress)) { email.value = it },
            )
            // Unlike the email, which must not be blank, the password only has to be non-empty. A
            // password of spaces is accepted.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Lösenord") },
                leadingIcon = authSheetLockIconLambda,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().autofill(listOf(AutofillType.Password)) { password.value = it },
            )
            // The name field shows only in sign-up mode. Its text stays in state when the mode is
            // switched off and back on.
            if (isSignUp.value) {
                OutlinedTextField(
                    value = displayName.value,
                    onValueChange = { displayName.value = it },
                    label = authSheetNameLabelLambda,
                    leadingIcon = authSheetPersonIconLambda,
                    singleLine = true,
                    isError = isNameAvailable.value == false,
                    supportingText = if (isNameAvailable.value == false) authSheetNameTakenLambda else null,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The error line shows only while a message is set. It is cleared on each submit and
            // on each mode switch.
            errorMessage.value?.let { Text(it, color = Color.Red, modifier = Modifier.padding(vertical = 4.dp)) }
            // isLoading is set in the click itself, before the launch. The button therefore
            // disables at once and the dismiss effect waits, even if the authentication state
            // flips during the call.
            Button(
                onClick = {
                    isLoading.value = true
                    errorMessage.value = null
                    scope.launch { submitAuth(authManager, isSignUp, displayName, errorMessage, isLoading, email, password) }
                },
                enabled = !isLoading.value && email.value.isNotBlank() && password.value.isNotEmpty() && isNameAvailable.value != false,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) {
                // While loading, the spinner replaces the label, so the button keeps its place and
                // size.
                if (isLoading.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text(if (isSignUp.value) "Skapa konto" else "Logga in")
            }
            // Switching mode clears the error but keeps the typed email, password and name.
            TextButton(onClick = { isSignUp.value = !isSignUp.value; errorMessage.value = null }) {
                Text(if (isSignUp.value) "Har du redan ett konto? Logga in" else "Inget konto? Skapa ett")
            }
        }
    }
}
