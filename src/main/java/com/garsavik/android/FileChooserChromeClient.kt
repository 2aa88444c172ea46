package com.garsavik.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

// Handles <input type="file"> inside the WebView. Reuses the WebView-built intent when there
// is one; otherwise falls back to OPEN_DOCUMENT for any type with multiple selection.
class FileChooserChromeClient(
    private val fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fileChooserCallback: MutableState<ValueCallback<Array<Uri>>?>,
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // Dismiss any pending callback first
        fileChooserCallback.value?.onReceiveValue(null)
        // Kept so a later chooser request can answer it with null first.
        fileChooserCallback.value = filePathCallback

        val intent = try {
            // Reuse the WebView-built intent so multi-file + accept types from the input
            // attributes are honored.
            fileChooserParams?.createIntent()?.apply {
                // OPENABLE limits results to URIs that can be opened as a stream.
                addCategory(Intent.CATEGORY_OPENABLE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Any MIME type, since there are no params to supply an accept list.
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: ActivityNotFoundException) {
            // Clear and answer null so the page's file input is not left waiting.
            fileChooserCallback.value = null
            filePathCallback?.onReceiveValue(null)
            return false
        }
        return try {
            // The picked URIs arrive later through the launcher's result callback, not here.
            fileChooserLauncher.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            fileChooserCallback.value = null
            filePathCallback?.onReceiveValue(null)
            false
        }
    }
}
