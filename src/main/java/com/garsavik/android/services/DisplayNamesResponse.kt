/*
 * Serializable wrapper around a string-keyed map of display name strings.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class DisplayNamesResponse(
    val displayNames: Map<String, String>
)
