/*
 * Shows an AppError as a Material snackbar whose text comes from the error's localizedMessage().
 * Its two buttons only call the onRetry and onDismiss callbacks it is given, so the caller must
 * hide the snackbar or retry the work.
 */
package com.garsavik.android.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsavik.android.models.AppError

/**
 * The error's Swedish text with a retry and a close button.
 */
@Composable
fun ErrorSnackbar(error: AppError, onRetry: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The padding is chained after the caller's modifier, so it is applied inside whatever the
    // caller set.
    Snackbar(
        modifier = modifier.padding(8.dp),
        action = { TextButton(onClick = onRetry, content = ComposableSingletonsErrorSnackbar.retryButtonContent) },
        dismissAction = { TextButton(onClick = onDismiss, content = ComposableSingletonsErrorSnackbar.closeButtonContent) },
        containerColor = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    ) {
        Text(error.localizedMessage())
    }
}
