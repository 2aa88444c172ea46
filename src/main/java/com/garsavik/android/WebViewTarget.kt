/*
 * Internal immutable value pairing a path with its title, compared by both fields.
 */
package com.garsavik.android

internal data class WebViewTarget(
    val path: String,
    val title: String
)
