package com.garsavik.android

import android.webkit.WebViewClient

/**
 * No overrides; setting any WebViewClient keeps link navigation inside the WebView.
 */
private class SimpleWebViewClient : WebViewClient()
