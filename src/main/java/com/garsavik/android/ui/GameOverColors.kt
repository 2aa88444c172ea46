package com.garsavik.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB; the leading FF makes every colour fully opaque.
 */
internal object GameOverColors {
    val NeonCyan = Color(0xFF00F5FF)
    val NeonPurple = Color(0xFF7C4DFF)
    val NeonMagenta = Color(0xFFE040FB)
    val Green = Color(0xFF4CAF50)
    val Red = Color(0xFFFF5252)
}
