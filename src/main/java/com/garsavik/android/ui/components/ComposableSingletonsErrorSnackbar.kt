/*
 * Holds Compose content lambdas as object fields, so each is built once and the same instance is
 * reused wherever a snackbar host or button content slot takes one.
 */
package com.garsavik.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas for the error snackbar and its buttons.
 */
internal object ComposableSingletonsErrorSnackbar {
    /**
     * Snackbar colors come from the theme's error roles, read from MaterialTheme at composition,
     * so they follow whatever color scheme is current.
     */
    internal val errorSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            data,
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
            actionColor = MaterialTheme.colorScheme.error,
            dismissActionContentColor = MaterialTheme.colorScheme.onErrorContainer
        )
    }

    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Försök igen")
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Stäng")
    }

    /**
     * Same Snackbar with secondary roles instead; action colors stay at Snackbar defaults.
     */
    internal val secondarySnackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            data,
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer
        )
    }
}
