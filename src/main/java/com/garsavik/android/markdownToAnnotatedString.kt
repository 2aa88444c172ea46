package com.garsavik.android

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/**
 * Renders **bold** and *italic*. A marker without its closing partner stays as plain text.
 */
fun markdownToAnnotatedString(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < text.length) {
        val marker = if (text.startsWith("**", i)) "**" else if (text[i] == '*') "*" else null
        val end = if (marker != null) text.indexOf(marker, i + marker.length) else -1
        if (marker == null || end <= i + marker.length) {
            append(text[i])
            i++
            continue
        }
        val style = if (marker == "**") SpanStyle(fontWeight = FontWeight.Bold) else SpanStyle(fontStyle = FontStyle.Italic)
        // The inner text is parsed again, so *italic* may sit inside **bold**.
        withStyle(style) { append(markdownToAnnotatedString(text.substring(i + marker.length, end))) }
        i = end + marker.length
    }
}
