/*
 * Module-internal WebViewClient subclass that overrides nothing, so every callback keeps the base
 * class's default behavior.
 */
package com.garsavik.android

import android.webkit.WebViewClient

internal class SimpleWebViewClient : WebViewClient()
