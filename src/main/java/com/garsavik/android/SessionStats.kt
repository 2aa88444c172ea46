/*
 * Serializable record of a session's optional duration and frame-rate figures; any absent field
 * decodes as null.
 */
package com.garsavik.android

import kotlinx.serialization.Serializable

@Serializable
data class SessionStats(
    val durationMs: Int? = null,
    val avgFps: Double? = null,
    val minFps: Double? = null,
)
