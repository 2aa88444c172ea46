/*
 * Exports the user's data through AuthManager to a URI and offers it in the system share chooser,
 * with busy and error state for the UI.
 */
package com.garsavik.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.garsavik.android.services.AuthManager

internal suspend fun exportUserData(
    authManager: AuthManager,
    context: Context,
    isExporting: MutableState<Boolean>,
    exportError: MutableState<String?>
) {
    isExporting.value = true
    exportError.value = null
    try {
        val uri = authManager.exportMyData(context)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the chosen receiving app open the content URI it is handed.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Spara data"))
    } catch (e: Exception) {
        exportError.value = e.message ?: "Kunde inte exportera data"
    }
    isExporting.value = false
}
