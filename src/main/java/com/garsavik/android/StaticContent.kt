/*
 * Serializable content bundle whose high scores, about paragraphs and flag each default to null
 * when their key is missing.
 */
package com.garsavik.android

import kotlinx.serialization.Serializable

@Serializable
data class StaticContent(
    val highScores: List<HighScoreItem>? = null,
    val aboutParagraphs: List<String>? = null,
    val newFunctionality2026: Boolean? = null
)
